/*
 * Adapts a CameraCaptureResult to ImageInfo by forwarding the timestamp, the tag bundle and EXIF
 * population to the wrapped result.
 */
package app.camera2;

import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.TagBundle;

import androidx.camera.core.impl.utils.ExifData;

import androidx.camera.core.ImageInfo;

public final class CameraAdapter implements ImageInfo {
    public final CameraCaptureResult camera;

    public CameraAdapter(CameraCaptureResult camera) {
        this.camera = camera;
    }

    /**
     * Rotation is not taken from the capture result, so callers always see 0 degrees.
     */
    public int getRotationDegrees() {
        return 0;
    }

    public long getTimestamp() {
        return this.camera.getTimestamp();
    }

    public TagBundle getTagBundle() {
        return this.camera.getTagBundle();
    }

    /**
     * Forwards to the wrapped camera; this adapter adds no EXIF data itself.
     */
    public void populateExifData(ExifData.Builder exifBuilder) {
        this.camera.populateExifData(exifBuilder);
    }
}
