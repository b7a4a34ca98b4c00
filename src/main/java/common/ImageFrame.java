package common;

/** The Triple(data, width, height) that HmsScanEngine.rotateFrame returns. */
public final class ImageFrame extends T2.f {
    public ImageFrame(byte[] data, int width, int height) {
        super(data, width, height);
    }
}
