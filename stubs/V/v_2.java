// Stand-in for CameraX (not served): camera-video's EncoderImpl.MediaCodecCallback under its short
// name, with the members app.scan.TaskRunnable's encoder-output branch reads.
package V;

import android.media.MediaCodec;

import java.util.concurrent.Executor;

public class v_2 {
    public final x_2 k;
    /** end of data reached */
    public boolean b;
    /** onEncodeStart posted */
    public boolean c;
    /** first output logged */
    public boolean d;
    /** end handled */
    public boolean e;
    /** codec reset */
    public boolean j;
    /** last sent presentation time, µs */
    public long g;

    public v_2(x_2 encoder) {
        this.k = encoder;
    }

    /** checkBufferInfo: empty and config-only buffers are not sent. */
    public boolean a(MediaCodec.BufferInfo info) {
        return info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
    }

    /** sendEncodedData */
    public void c(j_2 data, m_2 callback, Executor executor) {
        executor.execute(() -> callback.b(data));
    }

    /** reachEndData: the stream is over, the callback is told once. */
    public void b() {
        if (e) {
            return;
        }
        e = true;
        m_2 callback;
        Executor executor;
        synchronized (k.b) {
            callback = k.r_3;
            executor = k.s;
        }
        if (callback != null && executor != null) {
            executor.execute(new u_2(callback, 1));
        }
    }
}
