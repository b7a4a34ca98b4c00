// Stand-in for CameraX (not served): androidx.camera.video.internal.encoder.EncoderImpl as the
// input-buffer callbacks (app.camera.TaggedHandler) use it.
package encoding;

import java.util.concurrent.Executor;

public class VideoEncoderSession {
    public Object encoderHandle;
    public Executor executor;
    public int lastErrorCode = -1;
    public String lastErrorMessage;
    public Throwable lastError;

    public void reportError(int code, String message, Throwable error) {
        lastErrorCode = code;
        lastErrorMessage = message;
        lastError = error;
    }
}
