// Stand-in for CameraX (not served): androidx.camera.view.PreviewViewMeteringPointFactory, whose
// sensor rect (cropRect) is written under its lock.
package preview;

import android.graphics.Rect;

public class ViewportHolder {
    public Rect cropRect;
}
