// Stand-in for CameraX (not served): androidx.camera.core.ImageInfo.
package androidx.camera.core;

import android.graphics.Matrix;

import androidx.camera.core.impl.TagBundle;

public interface ImageInfo {
    /** The tags of the capture the image came from (none for the stand-in's own frames). */
    default TagBundle getTagBundle() {
        return TagBundle.emptyBundle();
    }

    long getTimestamp();

    int getRotationDegrees();

    default Matrix getSensorToBufferTransformMatrix() {
        return new Matrix();
    }
}
