// Stand-in for CameraX (not served): the surface handle a TextureView preview implementation
// keeps; releasing it releases the surface it holds.
package app.camera;

import android.view.Surface;

public class SurfaceHandle {
    public Surface surface;

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
