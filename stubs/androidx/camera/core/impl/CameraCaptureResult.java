// Stand-in for CameraX's androidx.camera.core.impl.CameraCaptureResult: one capture's result, as
// app.camera2.CameraAdapter (CameraCaptureResultImageInfo) reads it.
package androidx.camera.core.impl;

import androidx.camera.core.impl.utils.ExifData;

public interface CameraCaptureResult {
    long getTimestamp();

    TagBundle getTagBundle();

    void populateExifData(ExifData.Builder exifBuilder);
}
