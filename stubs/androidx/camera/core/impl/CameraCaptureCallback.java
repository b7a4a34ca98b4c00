// Stand-in for CameraX's androidx.camera.core.impl.CameraCaptureCallback: the capture callback
// that app.camera.callback.CameraActionTask (kinds 3 and 4) calls on its executor.
package androidx.camera.core.impl;

public abstract class CameraCaptureCallback {
    public void onCaptureCompleted(int captureConfigId, CameraCaptureResult cameraCaptureResult) {
    }

    public void onCaptureFailed(int captureConfigId, CameraCaptureFailure failure) {
    }
}
