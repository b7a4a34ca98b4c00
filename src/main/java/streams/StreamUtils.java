/*
 * Reads an InputStream to its end into one byte array; the stream is not closed here.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

/** kotlin.io.ByteStreamsKt.readBytes. */
public final class StreamUtils {
    private StreamUtils() {}

    public static byte[] readAll(InputStream in) throws IOException {
        return ByteStreamsKt.readBytes(in);
    }
}
