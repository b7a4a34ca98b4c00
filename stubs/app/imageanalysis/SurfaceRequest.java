// Stand-in for CameraX (not served): androidx.camera.core.SurfaceRequest as PreviewView's surface
// provider (app.camera.TaggedHandler.onSurfaceRequested) reads it: details is its camera,
// registerCallback is setTransformationInfoListener.
package app.imageanalysis;

import java.util.concurrent.Executor;

import app.camera.SurfaceRequestDetails;

public class SurfaceRequest {
    public final SurfaceRequestDetails details;
    public Executor listenerExecutor;
    public Object listener;

    public SurfaceRequest(SurfaceRequestDetails details) {
        this.details = details;
    }

    public void registerCallback(Executor executor, Object listener) {
        // Never calls the listener, while CameraX also sends any current transformation info at
        // once.
        this.listenerExecutor = executor;
        this.listener = listener;
    }
}
