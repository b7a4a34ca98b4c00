// Stand-in for CameraX (not served): androidx.camera.camera2.internal.Camera2CameraImpl under its short name
// (C_3 = active resuming mode, H = internal state ordinal, 4 being PENDING_OPEN; J = tryForceOpenCamera; UiRunnable
// kind 4 is its setActiveResumingMode). The stand-in has no Camera2 device to open.
package r;

public final class y_2 {
    public boolean C_3;
    public int H;

    /**
     * Does nothing, whereas tryForceOpenCamera tries to open the camera device.
     */
    public void J(boolean fromScheduledCameraReopen) {
    }
}
