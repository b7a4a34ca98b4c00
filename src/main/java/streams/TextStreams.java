/*
 * Reads a Reader to its end into one String, leaving closing the reader to the caller.
 */
package streams;

import java.io.IOException;
import java.io.Reader;

import kotlin.io.TextStreamsKt;

/** kotlin.io.TextStreamsKt.readText. */
public final class TextStreams {
    private TextStreams() {}

    public static String readAllBlock(Reader reader) throws IOException {
        return TextStreamsKt.readText(reader);
    }
}
