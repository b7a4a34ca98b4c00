/*
 * Scanning backend built on HMS Scan. Every scan request is queued onto one single-thread
 * executor, so TaskRunnable and RefineRunnable jobs run one after another, off the caller's
 * thread. The helpers decode an NV21 buffer with ScanUtil.decode, rotate NV21 frames clockwise
 * into a reused buffer, compute a crop rectangle around a found code, and turn HMS results into a
 * ScanHit with a box normalized to the frame. rotateBuffer and bufferLength have no locking and
 * are reused across rotateFrame calls, so a rotated frame's bytes are overwritten by the next
 * rotation of a frame of the same length.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;
import com.huawei.hms.ml.scan.HmsScanResult;

import app.uvc.NamedThreadFactory;
import text.StringUtils;
import common.ImageFrame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HMS Scan backend.
 */
public final class HmsScanEngine implements FrameScanner {

    public final Context context;
    /**
     * Volatile because setCode128Only may write it from another thread while decodeWithHms reads
     * it; a change takes effect at the next decode.
     */
    public volatile boolean code128Only;
    /**
     * One worker thread, so queued scans run in the order they were submitted and never overlap.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    public volatile int counter;
    public volatile boolean closed;

    /**
     * Output array for rotateFrame. It is reallocated only when the source length changes, and
     * bufferLength records that length.
     */
    public byte[] rotateBuffer;
    public int bufferLength;

    public HmsScanEngine(Context appContext, boolean code128Only) {
        this.context = appContext;
        this.code128Only = code128Only;
    }

    @Override
    public void setCode128Only(boolean enable) {
        this.code128Only = enable;
    }

    @Override
    public void scanBitmap(final Bitmap bmp, final int rotateDeg, final ScanTask cb) {
        worker.execute(new TaskRunnable(this, rotateDeg, bmp, cb, 0));
    }

    @Override
    public void scanFrame(byte[] yuv420888, int w, int h, int rotateDeg, ScanTask cb) {
        worker.execute(new RefineRunnable(this, yuv420888, w, h, rotateDeg, cb));
    }

    @Override
    public void close() {
        // After shutdown, already queued scans still run, but execute rejects new ones, so
        // scanBitmap or scanFrame called after close throws RejectedExecutionException.
        closed = true;
        worker.shutdown();
    }

    /**
     * Wraps the NV21 bytes in a YuvImage with default row strides and asks for one result in photo
     * mode without content parsing. Returns the scan array, or null when decode returns null.
     */
    public final HmsScan[] decodeWithHms(byte[] nv21, int w, int h) {
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
        HmsScanFrame frame = new HmsScanFrame(yuvImage);

        // The type mask is CODE128 alone when code128Only is set, otherwise QR combined with
        // CODE128 by bitwise OR.
        HmsScanFrameOptions options = new HmsScanFrameOptions.Creator()
                .setHmsScanTypes(code128Only ? HmsScanBase.CODE128_SCAN_TYPE : (HmsScanBase.QRCODE_SCAN_TYPE | HmsScanBase.CODE128_SCAN_TYPE))
                .setMultiMode(false)
                .setParseResult(false)
                .setPhotoMode(true)
                .create();

        HmsScanResult out = ScanUtil.decode(context, frame, options);
        if (out != null) {
            return out.getHmsScans();
        } else {
            return null;
        }
    }


    /**
     * Takes the bounding box of the corner points, grows it to 1.8 times its size around its
     * center with a floor of 16 px, clamps it to the frame and rounds each edge down to even.
     * Example: corners spanning x 100..200 and y 50..90 give center (150, 70) and a target of 180
     * by 72, so the result is Rect(60, 34, 240, 106).
     */
    public static Rect computeCropRect(HmsScan s, int srcW, int srcH) {
        Point[] p = s.cornerPoints;
        if (p == null || p.length == 0) {
            return null;
        }

        int minX = srcW;
        int minY = srcH;
        int maxX = 0;
        int maxY = 0;

        for (Point pt : p) {
            int x = pt.x;
            int y = pt.y;
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        // All corners share an x or a y, so the box has no area and no crop is made.
        if (maxX <= minX || maxY <= minY) {
            return null;
        }

        int cx = (minX + maxX) / 2;
        int cy = (minY + maxY) / 2;
        int bw = (maxX - minX);
        int bh = (maxY - minY);

        // 稍微扩一点，避免切太狠丢码
        int targetW = (int) (bw * 1.8f);
        int targetH = (int) (bh * 1.8f);

        if (targetW < 16) {
            targetW = 16;
        }
        if (targetH < 16) {
            targetH = 16;
        }

        // Clamping only the left and top keeps the full target width, so near the left or top edge
        // the box shifts inward. Near the right or bottom edge it is cut instead. Example: cx 20
        // with targetW 100 gives left 0 and right 100.
        int left = Math.max(0, cx - targetW / 2);
        int top = Math.max(0, cy - targetH / 2);

        int right = left + targetW;
        int bottom = top + targetH;

        if (right > srcW) {
            right = srcW;
        }
        if (bottom > srcH) {
            bottom = srcH;
        }

        // NV21 crop 偏移尽量 even
        left &= ~1;
        top &= ~1;
        right &= ~1;
        bottom &= ~1;

        int w = right - left;
        int h = bottom - top;
        // Clamping at a frame edge can leave a rectangle below the 16 px minimum; it is rejected
        // then.
        if (w < 16 || h < 16) {
            return null;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Rotates the interleaved V/U plane that follows the srcW*srcH luma bytes, moving each V/U
     * pair as a unit into dst at the same offset, since a rotated frame has the same size. After a
     * 90 or 270 degree turn an output chroma row is srcH bytes long, so srcH is the row stride.
     * Note the parameter order: srcH comes after dst. The default branch handles 270 and also any
     * other angle it is given.
     */
    public static void rotateChromaPlane(byte[] src, int srcW, byte[] dst, int srcH, int rotateDeg) {
        int uvOffset = srcW * srcH; // NV21 chroma start

        int ww = srcW / 2; // chroma width
        int hh = srcH / 2; // chroma height
        for (int y = 0; y < hh; y++) {
            for (int x = 0; x < ww; x++) {
                int i0 = x * 2 + (y * srcW + uvOffset);
                // NV21 stores V before U in each pair.
                int v = src[i0];
                int u = src[i0 + 1]; // NV21: V,U

                int outPos;
                switch (rotateDeg) {
                    case 90:
                        outPos = x * srcH + uvOffset + (hh - 1 - y) * 2;
                        break;
                    case 180:
                        outPos = (hh - 1 - y) * srcW + uvOffset + (ww - 1 - x) * 2;
                        break;
                    default:
                        outPos = (ww - 1 - x) * srcH + uvOffset + y * 2;
                        break;
                }
                dst[outPos] = (byte) v;
                dst[outPos + 1] = (byte) u;
            }
        }
    }

    /**
     * Rotates an NV21 frame clockwise by 90, 180 or 270 degrees and reports the new width and
     * height. Any other angle returns an ImageFrame over the source array itself, not a copy.
     */
    public final ImageFrame rotateFrame(byte[] src, int w, int h, int rotateDeg) {
        switch (rotateDeg) {
            case 90: {
                byte[] out;
                // The returned frame shares rotateBuffer, so its bytes change at the next rotation
                // of a frame of the same length.
                if (rotateBuffer == null || bufferLength != src.length) {
                    out = new byte[src.length];
                    rotateBuffer = out;
                    bufferLength = src.length;
                } else {
                    out = rotateBuffer;
                }
                // A quarter turn swaps the dimensions: the output is h wide and w tall.
                int outW = h;
                int outH = w;

                // Y
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int srcPos = y * w + x;
                        // Source pixel (x, y) goes to output row x, column h-1-y. Example: w 4, h
                        // 2, pixel (3, 0) lands at index 3*2+1 = 7, the bottom-right byte.
                        int outPos = x * outW + (outW - 1 - y);
                        out[outPos] = src[srcPos];
                    }
                }
                rotateChromaPlane(src, w, out, h, 90);
                return new ImageFrame(out, outW, outH);
            }

            case 180: {
                byte[] out;
                if (rotateBuffer == null || bufferLength != src.length) {
                    out = new byte[src.length];
                    rotateBuffer = out;
                    bufferLength = src.length;
                } else {
                    out = rotateBuffer;
                }
                int outW = w;
                int outH = h;
                // Y
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int srcPos = y * w + x;
                        // A half turn mirrors both axes: (x, y) goes to (w-1-x, h-1-y).
                        int outPos = (outH - 1 - y) * outW + (outW - 1 - x);
                        out[outPos] = src[srcPos];
                    }
                }
                rotateChromaPlane(src, w, out, h, 180);
                return new ImageFrame(out, outW, outH);
            }

            case 270: {
                byte[] out;
                if (rotateBuffer == null || bufferLength != src.length) {
                    out = new byte[src.length];
                    rotateBuffer = out;
                    bufferLength = src.length;
                } else {
                    out = rotateBuffer;
                }
                int outW = h;
                int outH = w;

                // Y
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int srcPos = y * w + x;
                        // Source pixel (x, y) goes to output row w-1-x, column y, so the top-left
                        // corner ends up bottom-left.
                        int outPos = (outH - 1 - x) * outW + y;
                        out[outPos] = src[srcPos];
                    }
                }
                rotateChromaPlane(src, w, out, h, 270);
                return new ImageFrame(out, outW, outH);
            }

            case 0:
            default:
                return new ImageFrame(src, w, h);
        }
    }

    /**
     * Returns null for a null or empty array, and also when no entry has a non-blank
     * originalValue.
     */
    public static String firstNonBlankValue(HmsScan[] arr) {
        if (arr == null || arr.length == 0) return null;
        for (HmsScan s : arr) {
            String v = s.originalValue;
            if (v != null && !StringUtils.isBlank(v)) return v;
        }
        return null;
    }

    // Converts HMS cornerPoints, shifted by (dx, dy), to a normalized bounding box on the given source frame size
    public static ScanHit toScanHit(HmsScan[] arr, int dx, int dy, int width, int height) {
        // Returns null when there is no usable value, when it is empty after trimming, or when the
        // frame size is not positive. The positive size also rules out division by zero below.
        String raw = firstNonBlankValue(arr);
        if (raw == null) return null;
        String code = StringUtils.trim(raw).toString();
        if (code.length() == 0 || width <= 0 || height <= 0) return null;

        // Find first HmsScan with a non-blank original value
        HmsScan chosen = null;
        // Finds the same entry firstNonBlankValue matched, using the same test, to get at its
        // corner points and scan type.
        if (arr != null) {
            for (HmsScan s : arr) {
                if (s.originalValue!=null && !StringUtils.isBlank(s.originalValue)) {
                    chosen = s;
                    break;
                }
            }
        }
        if (chosen == null) return null;

        // Compute normalized bounding box from corner points (best-effort)
        android.graphics.RectF box = null;
        Point[] cps = chosen.cornerPoints;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = 0, maxY = 0;
        if (cps != null && cps.length != 0) {
            for (int i = 0; i < cps.length; i++) {
                Point p = cps[i];
                // The shift moves corner points from crop coordinates into full-frame coordinates.
                // Example: dx 60 and a corner at x 40 gives 100, which is 0.25 on a width of 400.
                int px = p.x + dx;
                int py = p.y + dy;
                if (px < minX) minX = px;
                if (py < minY) minY = py;
                if (px > maxX) maxX = px;
                if (py > maxY) maxY = py;
            }
        }
        // Without corners, or when they span no area, the box stays null but a hit is still
        // returned with the code.
        if (cps != null && cps.length != 0 && maxX > minX && maxY > minY) {
            float left = minX / (float) width;
            float top = minY / (float) height;
            float right = maxX / (float) width;
            float bottom = maxY / (float) height;
            box = new android.graphics.RectF(left, top, right, bottom);
        }
        // HighQuality: QR codes, or a box that is big enough and lies fully inside the frame
        boolean highQuality;
        // A QR result counts as high quality even when it has no box.
        if (chosen.scanType == HmsScanBase.QRCODE_SCAN_TYPE) {
            highQuality = true;
        } else if (box != null) {
            // Same thresholds as the ML Kit mapper, in shifted pixels. Example: a 720-high frame
            // needs a box height of at least 21.6, so at least 22 px.
            boolean bigEnough = (maxY - minY) >= height * 0.03f && (maxX - minX) >= width * 0.15f;
            boolean centerish = minX > 0 && minY > 0 && maxX < width && maxY < height;
            highQuality = bigEnough && centerish;
        } else {
            highQuality = false;
        }
        return new ScanHit(code, box, highQuality);
    }

}
