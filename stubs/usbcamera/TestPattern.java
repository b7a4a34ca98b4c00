// Part of the stand-in USB camera (UsbCameraDevice): draws its picture, a moving test pattern, as
// NV21 frames (full-size Y plane, then interleaved V/U at half size).
package usbcamera;

final class TestPattern {
    /** BT.601 Y, U, V of the eight colour bars: white, yellow, cyan, green, magenta, red, blue, black. */
    private static final int[][] BARS = {
            {235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128},
    };
    /** Bits of the frame index drawn as a strip of cells along the top edge. */
    private static final int COUNTER_BITS = 16;

    private TestPattern() {
    }

    /**
     * Fills one w x h NV21 frame: the colour bars scroll left 4 px per frame, a white square
     * bounces across them, and the top 16 rows show the frame index in binary (white = 1, lowest
     * bit on the left). w and h must be even.
     */
    static void fill(byte[] nv21, int w, int h, long index) {
        int shift = (int) ((index * 4) % w);
        byte[] rowY = new byte[w];
        byte[] rowVu = new byte[w];
        for (int x = 0; x < w; x++) {
            int[] bar = BARS[((x + shift) % w) * BARS.length / w];
            rowY[x] = (byte) bar[0];
            if ((x & 1) == 0) {
                rowVu[x] = (byte) bar[2];
                rowVu[x + 1] = (byte) bar[1];
            }
        }
        int ySize = w * h;
        for (int y = 0; y < h; y++) {
            System.arraycopy(rowY, 0, nv21, y * w, w);
        }
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(rowVu, 0, nv21, ySize + y * w, w);
        }
        // The square moves 6 px per frame on each axis and bounces off the edges.
        int side = Math.max(2, h / 6) & ~1;
        int left = bounce(index * 6, w - side) & ~1;
        int top = bounce(index * 6, h - side) & ~1;
        fillRect(nv21, w, h, left, top, side, side, 235);
        int counterRows = Math.min(16, h);
        int cell = w / COUNTER_BITS;
        for (int bit = 0; bit < COUNTER_BITS; bit++) {
            int luma = ((index >> bit) & 1) != 0 ? 235 : 16;
            fillRect(nv21, w, h, bit * cell & ~1, 0, cell & ~1, counterRows, luma);
        }
    }

    private static int bounce(long travel, int range) {
        if (range <= 0) {
            return 0;
        }
        int pos = (int) (travel % (2L * range));
        return pos <= range ? pos : 2 * range - pos;
    }

    /** A grey rectangle (neutral chroma) of the given luma; x, y, rw and rh are even. */
    private static void fillRect(byte[] nv21, int w, int h, int x, int y, int rw, int rh, int luma) {
        int ySize = w * h;
        for (int row = y; row < y + rh && row < h; row++) {
            java.util.Arrays.fill(nv21, row * w + x, row * w + Math.min(w, x + rw), (byte) luma);
        }
        for (int row = y / 2; row < (y + rh) / 2 && row < h / 2; row++) {
            java.util.Arrays.fill(nv21, ySize + row * w + x, ySize + row * w + Math.min(w, x + rw), (byte) 128);
        }
    }
}
