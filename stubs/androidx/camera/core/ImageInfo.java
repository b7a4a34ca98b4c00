// Stand-in for CameraX (not served): androidx.camera.core.ImageInfo.
package androidx.camera.core;

import android.graphics.Matrix;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();

    default Matrix getSensorToBufferTransformMatrix() {
        return new Matrix();
    }
}
