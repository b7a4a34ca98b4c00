/*
 * Stamps a date-time label, optionally combined with a display name, onto NV21 frames in place,
 * and can turn a frame by 180 degrees. applyWatermark and rotateFrame first call configureOverlay,
 * which sizes the text, margin, overlay bitmap, pixel buffer and rotation buffer from the frame
 * size. flipFrame180 uses that rotation buffer. overlayOnFrame draws the label into the
 * transparent bitmap and copies its opaque pixels into the Y plane and the interleaved VU plane.
 */
package app.media;

import app.camera.FileNameFormatter;

import app.exec.RangeUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import text.ErrorLogger;
import text.StringUtils;

import logging.LogHolder;

/**
 * NV21フレームにタイムスタンプのウォーターマークを描画する。
 * 透明なビットマップにテキストを描き、不透明な画素をYUVに変換してフレームへ書き込む。
 */
// --- ウォーターマーク描画エンジン ---
public final class WatermarkRenderer {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /** initialized, under the name AnalysisFrameTask reads it by. */
    public static final AtomicBoolean running = initialized;
    public static byte[] scratchA;
    public static byte[] scratchB;
    public static byte[] scratchC;
    public byte[] rotatedBuffer;
    public int width;
    public int height;
    public int margin;
    public float textSize;
    public int lineHeight;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public Paint textPaint;
    public Paint shadowPaint;
    public Bitmap overlayBitmap;
    public Canvas canvas;
    public int[] pixelBuffer;
    public int errorCount;

    /** 既定引数で applyWatermark を呼ぶ。flags の 0x20 ビットが立っていれば現在時刻を使う。 */
    public static void drawWatermark(WatermarkRenderer renderer, byte[] frame, int width, int height, String displayName, boolean mirrorHorizontal, long frameTimeMillis, int flags) {
        // Bit 0x20 forces a time of 0, which applyWatermark replaces with the current clock;
        // mirrorHorizontal is passed on as the 180-degree flip flag.
        long timeMillis = (flags & 32) != 0 ? 0 : frameTimeMillis;
        renderer.applyWatermark(frame, width, height, displayName, mirrorHorizontal, timeMillis, false, false);
    }

    public final void overlayOnFrame(byte[] frame, int w, int h, String text, long timeMillis, boolean isPortraitMode, boolean rotateForPortrait) {
        Bitmap bitmap = overlayBitmap;
        if (bitmap == null || canvas == null || textPaint == null || shadowPaint == null) return;

        String stamp = timeFormat.format(new Date(timeMillis));
        // A null or blank name leaves just the timestamp; otherwise name and stamp are joined with
        // a bar separator.
        String label = (text == null || StringUtils.isBlank(text)) ? stamp : FileNameFormatter.join(text, "  |  ", stamp);
        bitmap.eraseColor(0);
        float tw = textPaint.measureText(label);
        // Right-aligns the text inside the bitmap and puts the baseline one text size below the
        // top margin.
        float x = bitmap.getWidth() - margin - tw;
        float y = margin + textSize;
        // Four copies offset by one pixel in each direction form a black outline behind the white
        // text.
        canvas.drawText(label, x - 1, y, shadowPaint);
        canvas.drawText(label, x + 1, y, shadowPaint);
        canvas.drawText(label, x, y - 1, shadowPaint);
        canvas.drawText(label, x, y + 1, shadowPaint);
        canvas.drawText(label, x, y, textPaint);
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Bitmap current = bitmap;
        if (rotateForPortrait) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90f);
            // Rotating by -90 degrees yields a new bitmap with width and height swapped, so the
            // block size is re-read from it.
            current = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), matrix, true);
            bw = current.getWidth();
            bh = current.getHeight();
        }
        // Width and start column stay even so each 2x2 chroma block lines up with the frame's VU
        // pairs.
        int blockW = (bw / 2) * 2;
        int rawX;
        if (isPortraitMode) {
            rawX = margin / 2;
        } else {
            // Landscape places the block near the right edge, at least one margin in. For example,
            // w 1920, margin 16 and blockW 1000 give a candidate of 904 and startX 904, while
            // portrait with margin 16 gives startX 16.
            int candidate = w - margin - blockW;
            if (candidate < margin) candidate = margin;
            rawX = candidate / 2;
        }
        int startX = rawX * 2;
        int blockH = bh;
        // A block that would run past the bottom is cut to the rows below the margin, rounded down
        // to even.
        if (margin + blockH > h) {
            blockH = (h - margin) & ~1;
        }
        if (blockH <= 0 || startX + blockW > w) return;
        int[] pixels = pixelBuffer;
        if (pixels == null || pixels.length < blockW * blockH) return;
        current.getPixels(pixels, 0, blockW, 0, 0, blockW, blockH);
        int ySize = w * h;
        // 不透明な画素の輝度を Y 面へ書き込む
        for (int row = 0; row < blockH; row++) {
            int frameRow = (margin + row) * w;
            for (int col = 0; col < blockW; col++) {
                int pixel = pixels[row * blockW + col];
                int alpha = (pixel >>> 24);
                // Alpha of 200 or more keeps solid text and outline pixels and leaves faint
                // anti-aliased edges showing the picture.
                if (alpha >= 200) {
                    int r = (pixel >> 16) & 0xFF;
                    int green = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    // The weights sum to 256, so white gives (256 * 255) >> 8 = 255, and black
                    // gives 0, which is raised to 16.
                    int luma = RangeUtils.clamp((77 * r + 150 * green + 29 * b) >> 8, 16, 255);
                    frame[frameRow + startX + col] = (byte) luma;
                }
            }
        }
        // 2x2 ブロック内の不透明な画素の平均色を VU 面へ書き込む
        for (int row = 0; row < blockH / 2; row++) {
            int frameRowY = margin + row + row;
            if (frameRowY + 1 >= h) break;
            for (int col = 0; col < blockW / 2; col++) {
                int frameColX = startX + col + col;
                if (frameColX + 1 >= w) break;
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        // Reads the 2x2 source pixels that share one chroma sample; only opaque
                        // ones enter the average.
                        int pixel = pixels[col + col + dx + (row + row + dy) * blockW];
                        if ((pixel >>> 24) >= 200) {
                            sumR += (pixel >> 16) & 0xFF;
                            sumG += (pixel >> 8) & 0xFF;
                            sumB += pixel & 0xFF;
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    int r = sumR / count, g = sumG / count, b = sumB / count;
                    // Each chroma weight set sums to zero, so grey or white averages give U = V =
                    // 128, a neutral colour.
                    int u = RangeUtils.clamp(((127 * b - 43 * r - 84 * g) >> 8) + 128, 0, 255);
                    int v = RangeUtils.clamp(((127 * r - 106 * g - 21 * b) >> 8) + 128, 0, 255);
                    // NV21 stores one V,U byte pair per 2x2 block after the Y plane, each chroma
                    // row spanning w bytes, so V goes at this offset and U right after it.
                    int chromaOffset = ySize + ((frameColX / 2) * 2) + ((frameRowY / 2) * w);
                    frame[chromaOffset] = (byte) v;
                    frame[chromaOffset + 1] = (byte) u;
                }
            }
        }
    }

    public final void configureOverlay(int w, int h) {
        int bufSize = w * h * 3 / 2;
        byte[] buf = rotatedBuffer;
        // Everything is rebuilt only when the size changes or the rotation buffer is missing or
        // too small, so frames of one size reuse the same objects.
        if (width != w || height != h || buf == null || buf.length < bufSize) {
            width = w;
            height = h;
            rotatedBuffer = new byte[bufSize];
            int sz = Math.max(w, h);
            // Sizes follow the longer side. For 1920x1080 the text size is 1920 / 47.5 ≈ 40.4 (at
            // least 11), the margin is 16 (at least 2) and the line height is 54.
            float ts = sz / 47.5f;
            if (ts < 11f) ts = 11f;
            textSize = ts;
            int m = (int) (sz / 120f);
            if (m < 2) m = 2;
            margin = m;
            lineHeight = (int) (textSize * 1.35f);
            Paint tp = new Paint(1);
            tp.setColor(-1);
            tp.setTextSize(textSize);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
            textPaint = tp;
            Paint sp = new Paint(tp);
            sp.setColor(-16777216);
            shadowPaint = sp;
            float tw = tp.measureText("0");
            // The bitmap fits 46 digit-wide characters plus both margins, and both sides are
            // rounded down to even for the chroma grid.
            int maxChars = 46;
            int bw = (int) (tw * maxChars + margin * 2) + 1;
            int bh = (margin * 2) + lineHeight + 1;
            bw &= ~1;
            bh &= ~1;
            overlayBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Bitmap obmp = overlayBitmap;
            canvas = new Canvas(obmp);
            pixelBuffer = new int[bw * bh];
        }
    }

    /** フレームにタイムスタンプのウォーターマークを描画する。flip180 が真なら先に180度回転する。 */
    public final void applyWatermark(byte[] frame, int width, int height, String displayName, boolean flip180, long frameTimeMillis, boolean isPortrait, boolean rotate90ForPortrait) {
        // Frames under 16 pixels on a side, or shorter than a Y plane plus half-size chroma, are
        // left untouched.
        if (width < 16 || height < 16 || frame.length < width * height * 3 / 2) return;
        try {
            configureOverlay(width, height);
            if (flip180) flipFrame180(frame, width, height);
            long timeMillis = frameTimeMillis > 0 ? frameTimeMillis : System.currentTimeMillis();
            overlayOnFrame(frame, width, height, displayName, timeMillis, isPortrait, rotate90ForPortrait);
        } catch (Throwable t) {
            // Every throwable is caught and not rethrown; errorCount stops rising at five.
            if (errorCount < 5) {
                errorCount++;
                ErrorLogger errorLogger = LogHolder.logger;
                // デバッグ用メッセージ（出力はされない）
                String msg = "watermark process failed (w=" + width + ",h=" + height + ",len=" + frame.length + ")";
            }
        }
    }

    public final void flipFrame180(byte[] frame, int w, int h) {
        // rotatedBuffer is sized to w * h * 3 / 2 by configureOverlay, so that call must come
        // first; with no buffer the frame is left as is.
        byte[] dst = rotatedBuffer;
        if (dst == null) return;
        for (int y = 0; y < h; y++) {
            int sr = y * w, dr = (h - 1 - y) * w;
            for (int x = 0; x < w; x++) {
                dst[dr + (w - 1 - x)] = frame[sr + x];
            }
        }
        int yS = w * h;
        int uvH = h / 2, uvW = w / 2;
        for (int y = 0; y < uvH; y++) {
            int sr = yS + y * w, dr = yS + (uvH - 1 - y) * w;
            for (int x = 0; x < uvW; x++) {
                int si = sr + x * 2, di = dr + (uvW - 1 - x) * 2;
                // Chroma pairs are reversed as units so each V stays before its U.
                dst[di] = frame[si];
                dst[di + 1] = frame[si + 1];
            }
        }
        // Copies the turned Y plane and h / 2 chroma rows back over the caller's frame.
        System.arraycopy(dst, 0, frame, 0, yS + uvH * w);
    }

    /** 回転のみ（ウォーターマーク無し） */
    public final void rotateFrame(byte[] yuv, int width, int height) {
        // Uses the same guards and failure counting as applyWatermark but draws no label.
        if (width < 16 || height < 16 || yuv.length < width * height * 3 / 2) return;
        try {
            configureOverlay(width, height);
            flipFrame180(yuv, width, height);
        } catch (Throwable t) {
            if (errorCount < 5) {
                errorCount++;
                ErrorLogger errorLogger = LogHolder.logger;
                // デバッグ用メッセージ（出力はされない）
                String msg = "rotateOnly failed (w=" + width + ",h=" + height + ",len=" + yuv.length + ")";
            }
        }
    }
}
