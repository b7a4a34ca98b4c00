// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent.Finalize under its short name
// (b = getError()).
package O;

import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.VideoRecordEvent;

public class P_2 extends VideoRecordEvent.Finalize implements V_2 {
    public final int b;

    protected P_2(OutputOptions outputOptions, OutputResults outputResults, int error, Throwable cause) {
        super(outputOptions, outputResults, error, cause);
        this.b = error;
    }
}
