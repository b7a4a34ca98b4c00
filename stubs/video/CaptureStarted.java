// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent.Start under the name ActionCallback uses.
package video;

import androidx.camera.video.OutputOptions;
import androidx.camera.video.VideoRecordEvent;

public class CaptureStarted extends VideoRecordEvent.Start {
    protected CaptureStarted(OutputOptions outputOptions) {
        super(outputOptions);
    }
}
