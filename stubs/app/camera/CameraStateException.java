// Stand-in for CameraX's CameraControl.OperationCanceledException (camera-core, not served here)
// under its short name: a camera operation that cannot run because the camera is not active.
package app.camera;

public final class CameraStateException extends Exception {
    public CameraStateException(String message) {
        super(message);
    }
}
