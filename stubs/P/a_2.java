// Stand-in for CameraX (not served): androidx.camera.video.impl.VideoCaptureConfig under its short name.
package P;

import A.B0_2;
import A.l0_2;

import androidx.camera.video.VideoOutput;

public class a_2 {
    /** The option N.d_2 (VideoCapture.Builder) keeps the video output under. */
    public static final String OPTION_VIDEO_OUTPUT = "camerax.video.VideoCapture.videoOutput";

    private final B0_2 options;

    public a_2(B0_2 options) {
        this.options = options;
    }

    public VideoOutput getVideoOutput() {
        return (VideoOutput) options.retrieveOption(OPTION_VIDEO_OUTPUT, null);
    }

    /**
     * An unset rotation gives 0 here; CameraX's no-argument getTargetRotation throws instead.
     */
    public int getTargetRotation() {
        Object r = options.retrieveOption(l0_2.n0, 0);
        return r instanceof Integer ? (Integer) r : 0;
    }
}
