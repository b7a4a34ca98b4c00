package app.io;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt: nameWithoutExtension, extension, readText and writeText (UTF-8). */
public final class FileUtils {
    private FileUtils() {}

    public static String getNameWithoutExtension(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

    public static String getFileNameWithoutExtension(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

    public static String getFileExtension(File file) {
        return FilesKt.getExtension(file);
    }

    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
