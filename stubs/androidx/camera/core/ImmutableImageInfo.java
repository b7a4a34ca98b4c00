// Stand-in for CameraX's androidx.camera.core.ImmutableImageInfo: fixed tags, timestamp, rotation
// and sensor-to-buffer matrix of one image.
package androidx.camera.core;

import android.graphics.Matrix;

import androidx.camera.core.impl.TagBundle;

public final class ImmutableImageInfo implements ImageInfo {
    private final TagBundle tagBundle;
    private final long timestamp;
    private final int rotationDegrees;
    private final Matrix sensorToBufferTransformMatrix;

    private ImmutableImageInfo(TagBundle tagBundle, long timestamp, int rotationDegrees, Matrix sensorToBufferTransformMatrix) {
        this.tagBundle = tagBundle;
        this.timestamp = timestamp;
        this.rotationDegrees = rotationDegrees;
        this.sensorToBufferTransformMatrix = sensorToBufferTransformMatrix;
    }

    public static ImageInfo create(TagBundle tag, long timestamp, int rotationDegrees, Matrix sensorToBufferTransformMatrix) {
        return new ImmutableImageInfo(tag, timestamp, rotationDegrees, sensorToBufferTransformMatrix);
    }

    @Override
    public TagBundle getTagBundle() {
        return tagBundle;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    @Override
    public Matrix getSensorToBufferTransformMatrix() {
        return sensorToBufferTransformMatrix;
    }
}
