// Stand-in for CameraX (not served): androidx.camera.core.DynamicRange (SDR only).
package androidx.camera.core;

public final class DynamicRange {
    public static final int ENCODING_SDR = 1;
    public static final int ENCODING_HDR_UNSPECIFIED = 2;
    public static final int BIT_DEPTH_8_BIT = 8;
    public static final int BIT_DEPTH_10_BIT = 10;
    public static final DynamicRange SDR = new DynamicRange(ENCODING_SDR, BIT_DEPTH_8_BIT);

    private final int encoding;
    private final int bitDepth;

    public DynamicRange(int encoding, int bitDepth) {
        this.encoding = encoding;
        this.bitDepth = bitDepth;
    }

    public int getEncoding() {
        return encoding;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    /** A fully specified HDR encoding (those after ENCODING_HDR_UNSPECIFIED) with 10-bit depth. */
    public boolean is10BitHdr() {
        return encoding > ENCODING_HDR_UNSPECIFIED && bitDepth == BIT_DEPTH_10_BIT;
    }
}
