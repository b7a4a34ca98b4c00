// Stand-in for CameraX's ProcessCameraProvider anonymous FutureCallback (initializeCameraX):
// once CameraX has started, completes the completer with it, or with the failure.
package androidx.camera.lifecycle;

import androidx.camera.core.CameraX;

import app.completer.Completer;
import future.FailureListener;

public class SaveCallback implements FailureListener {
    private final Completer completer;
    private final CameraX cameraX;

    /** kind is the copy's tag for this role (26); it changes nothing. */
    public SaveCallback(int kind, Completer completer, CameraX cameraX) {
        this.completer = completer;
        this.cameraX = cameraX;
    }

    @Override
    public void onSuccess(Object result) {
        completer.set(cameraX);
    }

    @Override
    public void onFailure(Throwable t) {
        completer.setException(t);
    }
}
