// Stand-in for CameraX (not served): a preview surface request (androidx.camera.core.SurfaceRequest).
package app.imageanalysis;

public class SurfaceProvisionRequest {
}
