// Stand-in for CameraX (not served): camera-video's EncoderImpl under its short name, with the
// members app.scan.TaskRunnable (cases 3 and 4, which nothing in the app builds) reads.
package V;

import android.media.MediaCodec;
import android.util.Range;

import java.util.concurrent.Executor;

public class x_2 {
    /** tag */
    public String a = "EncoderImpl";
    /** lock */
    public final Object b = new Object();
    /** encoder callback and its executor */
    public m_2 r_3;
    public Executor s;
    /** internal state (unboxed enum: ordinal + 1) */
    public int D = 1;
    public MediaCodec e;
    /** input timebase */
    public Object p;
    /** total paused duration, µs */
    public long u;
    /** stop time range, µs */
    public Range<Long> t = Range.create(Long.MAX_VALUE, Long.MAX_VALUE);
    /** pending codec stop */
    public boolean B;

    /** handleEncodeError: moves to ERROR (ordinal 7) and reports the error to the callback. */
    public void b(int error, String message, Throwable cause) {
        D = 8;
        d(error, message, cause);
    }

    /** notifyError */
    public void d(int error, String message, Throwable cause) {
        m_2 callback;
        Executor executor;
        synchronized (b) {
            callback = r_3;
            executor = s;
        }
        if (callback != null && executor != null) {
            // The error code is dropped here; CameraX's notifyError hands on an EncodeException
            // built from code, message and cause.
            executor.execute(() -> callback.d(cause != null ? cause : new IllegalStateException(message)));
        }
    }
}
