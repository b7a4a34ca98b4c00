// Stand-in for CameraX (not served): one frame of the stand-in camera's moving test pattern, YUV 4:2:0 planar (I420).
package androidx.camera.core.impl;

import android.graphics.Bitmap;

/** One frame: Y plane (width*height) then U and V planes (each (width/2)*(height/2)). Never changed once made. */
public final class TestPatternFrame {
    public final int width;
    public final int height;
    public final byte[] y;
    public final byte[] u;
    public final byte[] v;
    public final long timestampNanos;
    public final long index;

    TestPatternFrame(int width, int height, long index, long timestampNanos) {
        this.width = width;
        this.height = height;
        this.index = index;
        this.timestampNanos = timestampNanos;
        int cw = width / 2;
        int ch = height / 2;
        y = new byte[width * height];
        u = new byte[cw * ch];
        v = new byte[cw * ch];
        draw(index);
    }

    /** Colour bars (Y/U/V per bar) scrolling sideways, a luma ramp, and a white square moving across. */
    private static final int[][] BARS = {
            {235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};

    private void draw(long index) {
        int shift = (int) ((index * 4) % Math.max(1, width));
        int barWidth = Math.max(2, width / BARS.length);
        for (int row = 0; row < height; row++) {
            int base = row * width;
            boolean ramp = row > height * 3 / 4;
            for (int col = 0; col < width; col++) {
                int bar = ((col + shift) / barWidth) % BARS.length;
                y[base + col] = (byte) (ramp ? 16 + (219 * col / Math.max(1, width - 1)) : BARS[bar][0]);
            }
        }
        int cw = width / 2;
        int ch = height / 2;
        for (int row = 0; row < ch; row++) {
            boolean ramp = row > ch * 3 / 4;
            for (int col = 0; col < cw; col++) {
                int bar = ((col * 2 + shift) / barWidth) % BARS.length;
                u[row * cw + col] = (byte) (ramp ? 128 : BARS[bar][1]);
                v[row * cw + col] = (byte) (ramp ? 128 : BARS[bar][2]);
            }
        }
        // The moving square: one side a quarter of the height, bouncing along a diagonal.
        int side = Math.max(2, height / 4) & ~1;
        int spanX = Math.max(1, width - side);
        int spanY = Math.max(1, height - side);
        int px = (int) ((index * 6) % (2L * spanX));
        int py = (int) ((index * 3) % (2L * spanY));
        int x0 = (px < spanX ? px : 2 * spanX - px) & ~1;
        int y0 = (py < spanY ? py : 2 * spanY - py) & ~1;
        for (int row = y0; row < y0 + side && row < height; row++) {
            for (int col = x0; col < x0 + side && col < width; col++) {
                y[row * width + col] = (byte) 235;
            }
        }
        for (int row = y0 / 2; row < (y0 + side) / 2 && row < ch; row++) {
            for (int col = x0 / 2; col < (x0 + side) / 2 && col < cw; col++) {
                u[row * cw + col] = (byte) 128;
                v[row * cw + col] = (byte) 128;
            }
        }
    }

    /** NV21 bytes (Y, then interleaved V/U), the layout the app's scanners take. */
    public byte[] toNv21() {
        byte[] out = new byte[y.length + u.length * 2];
        System.arraycopy(y, 0, out, 0, y.length);
        for (int i = 0, o = y.length; i < u.length; i++) {
            out[o++] = v[i];
            out[o++] = u[i];
        }
        return out;
    }

    /** The frame as an ARGB bitmap (BT.601), scaled down by an integer step when asked. */
    public Bitmap toBitmap(int step) {
        return toBitmap(step, 0);
    }

    /** As toBitmap(step), turned clockwise by 0, 90, 180 or 270 degrees (done on the pixels). */
    public Bitmap toBitmap(int step, int rotationDegrees) {
        int s = Math.max(1, step);
        int bw = Math.max(1, width / s);
        int bh = Math.max(1, height / s);
        int[] argb = new int[bw * bh];
        int cw = width / 2;
        for (int row = 0; row < bh; row++) {
            int sy = row * s;
            for (int col = 0; col < bw; col++) {
                int sx = col * s;
                int yy = (y[sy * width + sx] & 0xff) - 16;
                int ci = (sy / 2) * cw + sx / 2;
                int uu = (u[ci] & 0xff) - 128;
                int vv = (v[ci] & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[row * bw + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        int rot = ((rotationDegrees % 360) + 360) % 360;
        if (rot == 0) {
            return Bitmap.createBitmap(argb, bw, bh, Bitmap.Config.ARGB_8888);
        }
        int ow = rot == 180 ? bw : bh;
        int oh = rot == 180 ? bh : bw;
        int[] turned = new int[argb.length];
        for (int row = 0; row < bh; row++) {
            for (int col = 0; col < bw; col++) {
                int x;
                int y;
                if (rot == 90) {
                    x = bh - 1 - row;
                    y = col;
                } else if (rot == 180) {
                    x = bw - 1 - col;
                    y = bh - 1 - row;
                } else {
                    x = row;
                    y = bw - 1 - col;
                }
                turned[y * ow + x] = argb[row * bw + col];
            }
        }
        return Bitmap.createBitmap(turned, ow, oh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** This frame scaled (nearest neighbour) to another even size, for the recorder. */
    public TestPatternFrame scaled(int w, int h) {
        if (w == width && h == height) {
            return this;
        }
        TestPatternFrame f = new TestPatternFrame(w, h, timestampNanos, this);
        return f;
    }

    private TestPatternFrame(int w, int h, long ts, TestPatternFrame src) {
        this.width = w;
        this.height = h;
        this.index = src.index;
        this.timestampNanos = ts;
        y = new byte[w * h];
        u = new byte[(w / 2) * (h / 2)];
        v = new byte[(w / 2) * (h / 2)];
        for (int row = 0; row < h; row++) {
            int sr = row * src.height / h;
            for (int col = 0; col < w; col++) {
                y[row * w + col] = src.y[sr * src.width + col * src.width / w];
            }
        }
        int cw = w / 2, ch = h / 2, scw = src.width / 2, sch = src.height / 2;
        for (int row = 0; row < ch; row++) {
            int sr = row * sch / ch;
            for (int col = 0; col < cw; col++) {
                int sc = col * scw / cw;
                u[row * cw + col] = src.u[sr * scw + sc];
                v[row * cw + col] = src.v[sr * scw + sc];
            }
        }
    }
}
