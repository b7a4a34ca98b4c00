// Stand-in for CameraX (not served): androidx.camera.video.internal.encoder.InputBufferImpl.
package encoding;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.concurrent.futures.ResolvableFuture;

public class InputBuffer {
    public final AtomicBoolean submitted = new AtomicBoolean(false);
    public final ResolvableFuture<Void> future = ResolvableFuture.create();
    public long timestamp;
    public boolean ready;

    /** Marks the buffer submitted once and completes its future. */
    public boolean submit() {
        if (!submitted.compareAndSet(false, true)) {
            return false;
        }
        // Only completes the future, whereas InputBufferImpl.submit also queues the buffer into
        // its MediaCodec.
        future.set(null);
        return true;
    }
}
