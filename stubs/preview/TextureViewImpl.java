// Stand-in for CameraX (not served): androidx.camera.view.TextureViewImplementation.
package preview;

import androidx.camera.view.PreviewView;

import java.util.concurrent.atomic.AtomicReference;

public class TextureViewImpl extends ViewImplementation {
    /**
     * Unlike CameraX's TextureViewImplementation, no method here sets these fields.
     */
    public boolean surfaceDetached;
    public AtomicReference pendingCompleter;
    public app.camera.SurfaceHandle surfaceHandle;
    public app.concurrent.SettableResult surfaceFuture;
    public app.imageanalysis.SurfaceProvisionRequest surfaceRequest;

    public TextureViewImpl(PreviewView parent, Object transformation) {
        super(parent, transformation);
    }
}
