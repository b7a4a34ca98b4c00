// Stand-in for CameraX's androidx.camera.core.impl.CameraCaptureFailure: the failure a
// CameraCaptureCallback receives.
package androidx.camera.core.impl;

/**
 * Holds no reason, unlike CameraX's, which gives getReason().
 */
public class CameraCaptureFailure {
}
