// Stand-in for CameraX (not served): androidx.camera.core.impl.ImageOutputConfig's options under their short names
// (u0 = OPTION_RESOLUTION_SELECTOR, n0 = OPTION_TARGET_ROTATION, o0 = OPTION_APP_TARGET_ROTATION).
package A;

public final class l0_2 {
    /**
     * Plain id strings here; CameraX holds these as typed Config.Option objects.
     */
    public static final String u0 = "camerax.core.imageOutput.resolutionSelector";
    public static final String n0 = "camerax.core.imageOutput.targetRotation";
    public static final String o0 = "camerax.core.imageOutput.appTargetRotation";

    private l0_2() {
    }
}
