// Stand-in for CameraX's androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl: the
// capture session whose surface results app.galneto.CameraCallbackTask checks; it holds nothing here.
package androidx.camera.camera2.internal;

public class SynchronizedCaptureSessionBaseImpl {
}
