// Stand-in for CameraX (not served): androidx.camera.view.PreviewViewImplementation, the common
// type of the two implementations app.camera.TaggedHandler puts in PreviewView.c.
package preview;

import androidx.camera.view.PreviewView;

import app.imageanalysis.SurfaceRequest;

public abstract class ViewImplementation {
    public final PreviewView parent;
    public final Object transformation;
    public SurfaceRequest request;
    public Object onSurfaceNotInUse;

    protected ViewImplementation(PreviewView parent, Object transformation) {
        this.parent = parent;
        this.transformation = transformation;
    }

    /** Takes the request; the callback runs once the surface is no longer used. */
    public void onSurfaceRequested(SurfaceRequest request, Object onSurfaceNotInUse) {
        // Only stores both, whereas the real implementations also create a Surface and provide it.
        this.request = request;
        this.onSurfaceNotInUse = onSurfaceNotInUse;
    }
}
