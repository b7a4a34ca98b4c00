// Stand-in for CameraX (not served): androidx.camera.core.Preview.SurfaceProvider over the
// SurfaceRequest app.camera.TaggedHandler reads.
package app.imageanalysis;

public interface SurfaceProvider {
    void onSurfaceRequested(SurfaceRequest request);
}
