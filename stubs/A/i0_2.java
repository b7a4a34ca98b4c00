// Stand-in for CameraX (not served): androidx.camera.core.impl.ImageCaptureConfig's option under its short name
// (c = OPTION_IMAGE_CAPTURE_MODE).
package A;

public final class i0_2 {
    /**
     * A plain string here, not CameraX's typed Config.Option.
     */
    public static final String c = "camerax.core.imageCapture.captureMode";

    private i0_2() {
    }
}
