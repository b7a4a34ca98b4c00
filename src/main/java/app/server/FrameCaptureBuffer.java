/*
 * Turns camera frames into JPEGs for the /live viewers. write and offer queue throttled NV21
 * copies in frameQueue. The kind-1 thread that FrameBroadcaster.prepare starts then runs
 * encodeFrame and publish, which stores the result in FrameBroadcaster.latestFrame and each viewer
 * queue. buildPlaceholder builds and caches a stand-by JPEG that FrameBroadcaster.currentFrame
 * serves until the first real frame. All state is static and shared with FrameBroadcaster,
 * including the throttle timestamp FrameBroadcaster.lastFrameTime.
 */
package app.server;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera side of /live. The USB callback (write) and the CameraX analyzer (offer) hand on NV21
 * frames while someone watches; the encoder thread (CapturePipelineTask kind 1) turns them into
 * JPEGs and publishes them to FrameBroadcaster's viewers, and the placeholder thread (kind 2)
 * publishes a placeholder while no frame comes.
 */
public final class FrameCaptureBuffer {
    public static final FrameCaptureBuffer INSTANCE = new FrameCaptureBuffer();

    /** Frames waiting for the encoder; a full queue drops its oldest. */
    public static final LinkedBlockingQueue<FrameItem> frameQueue = new LinkedBlockingQueue<>(2);
    /** The number of /live viewers (FrameBroadcaster.viewerCount). */
    public static final AtomicInteger clientCount = FrameBroadcaster.viewerCount;
    /** Frames are wanted while this is above 0: the same viewer count. */
    public static final AtomicInteger pendingRequests = FrameBroadcaster.viewerCount;
    /** When the last camera frame was encoded (elapsedRealtime). */
    public static volatile long lastFrameAt;
    /** When the last JPEG was published (elapsedRealtime). */
    public static volatile long lastPublishAt;
    /**
     * Null until buildPlaceholder first runs, then read by FrameBroadcaster.currentFrame.
     */
    public static volatile byte[] placeholderFrame;

    /**
     * At most one frame per 100 ms is queued, so up to 10 frames/s reach the encoder.
     */
    private static final long FRAME_INTERVAL_MS = 100L;
    /**
     * Used for camera frames and the placeholder alike.
     */
    private static final int JPEG_QUALITY = 70;

    private FrameCaptureBuffer() {}

    /** A USB preview frame (NV21). Ignored while nobody watches. */
    public final void write(byte[] nv21, int width, int height, int rotation) {
        // offer does not check viewers itself; the CameraX analyzer checks pendingRequests before
        // calling it.
        if (clientCount.get() == 0) return;
        offer(nv21, width, height, rotation);
    }

    /**
     * Queues a copy of an NV21 frame for the encoder, at most one per FRAME_INTERVAL_MS (the caller
     * reuses its buffer).
     */
    public final void offer(byte[] nv21, int width, int height, int rotation) {
        // The buffer must hold a full NV21 frame: 640x480 needs 460,800 bytes, so a shorter buffer
        // is ignored.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) return;
        long now = SystemClock.elapsedRealtime();
        // A zero timestamp lets the first frame in. A frame arriving 60 ms after the last queued
        // one is dropped.
        if (FrameBroadcaster.lastFrameTime != 0 && now - FrameBroadcaster.lastFrameTime < FRAME_INTERVAL_MS) return;
        FrameBroadcaster.lastFrameTime = now;
        // Only the NV21 bytes are copied, so a longer caller buffer is trimmed and the caller can
        // reuse its array at once.
        FrameItem item = new FrameItem(java.util.Arrays.copyOf(nv21, width * height * 3 / 2), width, height, rotation);
        // When the queue is full, the oldest frame gives way and the offer is retried.
        while (!frameQueue.offer(item)) {
            frameQueue.poll();
        }
    }

    /** NV21 → JPEG, turned by the frame's rotation; null when it cannot be encoded. */
    public static byte[] encodeFrame(FrameItem frame) {
        try {
            int w = frame.width, h = frame.height;
            int[] argb = new int[w * h];
            byte[] yuv = frame.data;
            for (int j = 0; j < h; j++) {
                // Each chroma row serves two pixel rows and is w bytes of V,U pairs. Row 5 reads
                // at w*h + 2*w, and i & ~1 picks the pair's even byte (V), with U one byte after.
                int uv = w * h + (j >> 1) * w;
                for (int i = 0; i < w; i++) {
                    int y = Math.max((yuv[j * w + i] & 0xff) - 16, 0);
                    int v = (yuv[uv + (i & ~1)] & 0xff) - 128;
                    int u = (yuv[uv + (i & ~1) + 1] & 0xff) - 128;
                    int y1192 = 1192 * y;
                    // Channels are clamped to 0..262143 and their top 8 bits are kept by the
                    // shifts. Y=235, U=V=128 gives 261048, and 261048 >> 10 = 254, so the pixel is
                    // 0xFFFEFEFE; Y=16 gives black.
                    int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                    int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                    int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                    argb[j * w + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                }
            }
            Bitmap bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            // Only rotations that are not a multiple of 360 build a second bitmap; createBitmap
            // can return the source itself, hence the identity check before recycling.
            if (frame.rotation % 360 != 0) {
                Matrix m = new Matrix();
                m.postRotate(frame.rotation);
                Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
                if (turned != bmp) bmp.recycle();
                bmp = turned;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bmp.recycle();
            return ok ? out.toByteArray() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Sends a JPEG to every viewer and keeps it as the latest frame. The first argument is unused. */
    public static void publish(Object unused, byte[] jpeg) {
        // latestFrame is set before the fan-out, so a viewer joining mid-loop still gets this
        // frame from currentFrame.
        if (jpeg == null) return;
        FrameBroadcaster.latestFrame = jpeg;
        lastPublishAt = SystemClock.elapsedRealtime();
        for (LinkedBlockingQueue<byte[]> client : FrameBroadcaster.clients) {
            FrameBroadcaster.offerFrame(client, jpeg);
        }
    }

    /** A grey 640x360 JPEG saying no picture has come yet; built once. */
    public final byte[] buildPlaceholder() {
        // Built on the first call; later calls return the cached bytes.
        byte[] cached = placeholderFrame;
        if (cached != null) return cached;
        Bitmap bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is centered horizontally, with its baseline slightly below the middle of the
        // 360-pixel height.
        canvas.drawText("等待摄像头画面…", 320f, 190f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bmp.recycle();
        placeholderFrame = out.toByteArray();
        return placeholderFrame;
    }
}
