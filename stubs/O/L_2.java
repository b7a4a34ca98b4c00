// Stand-in for CameraX (not served): androidx.camera.video.VideoCapture under its short name (I() = getOutput()).
package O;

import androidx.camera.video.VideoOutput;

public class L_2 extends video.FrameAnalyzer {
    /** From its config (P.a_2), which holds the output and the target rotation. */
    public L_2(P.a_2 config) {
        this(config.getVideoOutput(), config.getTargetRotation());
    }

    public L_2(VideoOutput output, int targetRotation) {
        super(output, targetRotation);
    }

    /** getOutput() */
    public VideoOutput I() {
        return getOutput();
    }
}
