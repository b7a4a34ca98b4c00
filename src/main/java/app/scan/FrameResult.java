/*
 * Immutable holder for one frame's raw bytes, its width and height, and its rotation, carried as a
 * RangeUtils subtype.
 */
package app.scan;

import app.exec.RangeUtils;

public final class FrameResult extends RangeUtils {
    public final byte[] data;
    public final int height;
    public final int rotation;
    public final int width;

    public FrameResult(byte[] data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
