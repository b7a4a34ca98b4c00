/*
 * Holds one frame's raw bytes together with its width and height; the three final fields are set
 * once at construction and are read directly.
 */
package common;

/** A frame's bytes with its width and height, as HmsScanEngine.rotateFrame returns it. */
public final class ImageFrame {
    public final byte[] data;
    public final int width;
    public final int height;

    public ImageFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
