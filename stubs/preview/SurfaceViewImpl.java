// Stand-in for CameraX (not served): androidx.camera.view.SurfaceViewImplementation.
package preview;

import androidx.camera.view.PreviewView;

public class SurfaceViewImpl extends ViewImplementation {
    public SurfaceViewImpl(PreviewView parent, Object transformation) {
        super(parent, transformation);
    }
}
