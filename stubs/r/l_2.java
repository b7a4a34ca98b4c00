// Stand-in for CameraX (not served): androidx.camera.camera2.internal.Camera2CameraControlImpl under its short
// name (only held by Camera2CameraControl; the stand-in camera has no session to control).
package r;

public final class l_2 {
}
