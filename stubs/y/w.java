// Stand-in for CameraX (not served): androidx.camera.core.DynamicRange's constants under their short names (d = SDR).
package y;

import androidx.camera.core.DynamicRange;

public final class w {
    public static final DynamicRange d = DynamicRange.SDR;

    private w() {
    }
}
