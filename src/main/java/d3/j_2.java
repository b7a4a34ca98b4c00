package d3;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt under its shrunk names. */
public final class j_2 {
    private j_2() {}

    /** File.extension */
    public static String s0(File file) {
        return FilesKt.getExtension(file);
    }

    /** File.writeText(text), UTF-8 */
    public static void u0(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
