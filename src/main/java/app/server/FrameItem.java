package app.server;

/** One camera frame waiting to be encoded for /live: an NV21 copy, its size and rotation. */
public final class FrameItem {
    public final byte[] data;
    public final int width;
    public final int height;
    public final int rotation;

    public FrameItem(byte[] data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
