// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent.Finalize under the name
// CaptureResultCallback uses (the class the stand-in's Finalize events are).
package app.video;

import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;

public class CaptureFinalized extends video.CaptureError {
    public CaptureFinalized(OutputOptions outputOptions, OutputResults outputResults, int error, Throwable cause) {
        super(outputOptions, outputResults, error, cause);
    }
}
