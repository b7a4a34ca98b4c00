// Stand-in for CameraX (not served): a Preview.SurfaceProvider that shows frames itself (PreviewView's), so the
// stand-in can draw its test pattern where a real camera would fill a Surface.
package androidx.camera.core.impl;

import androidx.camera.core.Preview;

public interface PreviewFrameSink extends Preview.SurfaceProvider {
    void showFrame(TestPatternFrame frame);
}
