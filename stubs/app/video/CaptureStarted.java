// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent.Start under the name
// CaptureResultCallback uses (the class the stand-in's Start events are).
package app.video;

import androidx.camera.video.OutputOptions;

public class CaptureStarted extends video.CaptureStarted {
    public CaptureStarted(OutputOptions outputOptions) {
        super(outputOptions);
    }
}
