// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent.Finalize under the name ActionCallback
// uses (errorCode = getError()).
package video;

import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;

public class CaptureError extends O.P_2 {
    public final int errorCode;

    protected CaptureError(OutputOptions outputOptions, OutputResults outputResults, int error, Throwable cause) {
        super(outputOptions, outputResults, error, cause);
        this.errorCode = error;
    }
}
