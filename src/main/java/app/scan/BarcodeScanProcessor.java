/*
 * Turns camera frames, either NV21 byte arrays or Bitmaps, into barcode notifications posted to
 * the main thread. Each scan entry first asks startSession, which applies the pause, in-flight and
 * rate checks through shouldScan and advances the confirmation state. The frame is then cropped,
 * with the NV21 luma sharpened, may be saved as a debug copy, and is handed to the current
 * FrameScanner, with at most one recognition in flight. handleResult runs each result through the
 * confirmation state machine under lock. A confirmed code is checked against the express rules or
 * the built-in plausibility tests before a BarcodeNotifyTask is posted. Scene motion detection
 * keeps separate state in sceneDetector, and statusSnapshot reports its stopped flag.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.ScanAndAuthHandler;
import app.auth2.AuthManager;
import app.crash.Logger;
import app.exec.RangeUtils;
import app.perf.stats.LatencyStats;
import app.collections.CollectionUtils;
import kotlin.collections.CollectionsKt;
import logging.LogHolder;
import exception.UnknownCameraTypeException;
import result.ErrorResult;
import text.ErrorLogger;
import text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 条码识别处理器
 * - inFlight 丢帧：上一帧识别未返回时不再提交新帧
 * - 首见条码后进入突发二次确认状态机
 */
public final class BarcodeScanProcessor {

    private static final String TAG = "SCAN";

    // ===== 识别引擎 =====
    public volatile FrameScanner engine;

    // ===== 依赖 =====
    public final Context context;
    public final ScanAndAuthHandler callback;
    /**
     * Bound to the main looper; handleResult posts its BarcodeNotifyTask instances here, so they
     * run on the main thread.
     */
    public final Handler mainHandler;

    // ===== 调试保存 =====
    public volatile boolean saveFrames = false;
    /**
     * A save needs both saveFrames and a non-null debugDir; saveFrameAsync reads this once into a
     * local, so the whole call uses one directory.
     */
    public volatile File debugDir = null;
    /**
     * Counts the saves that have started; it is capped at maxSaveFrames and set back to that cap
     * when concurrent increments overshoot it.
     */
    public final AtomicInteger savedFrames = new AtomicInteger(0);
    public long minSaveIntervalMs = 1500L;
    public int maxSaveFrames = 40;
    public volatile long lastSaveTime = 0;
    /**
     * Shared by computeCropRect and cropBitmap, so only the first five crops across both paths
     * build a log message.
     */
    public volatile int logCount = 0;

    // ===== 状态 =====
    public volatile boolean paused = false;
    /**
     * Single-flight guard: submitFrame takes it with compareAndSet, a failed submit clears it, and
     * shouldScan clears it once it has been held for more than 3000 ms.
     */
    public final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Wall-clock time when inFlight was last taken; shouldScan and statusSnapshot measure the
     * in-flight age from it.
     */
    public volatile long inFlightSince = 0L;

    /** 全帧识别开关：开启时裁切为整个可见帧，否则取中间 80% 正方形 */
    public volatile boolean fullFrameEnabled = false;

    // ===== 二次确认状态机（全在 synchronized(lock) 内访问）=====
    public final Object lock = new Object();
    /**
     * Start of the last normal-rate session; resetState also moves it to confirmStartTime, so the
     * idle interval counts from when confirmation began.
     */
    public volatile long lastScanTime = 0;
    public volatile int confirmState = 0;  // 0=空闲 1=首见待快帧1 2=快帧1识别中 3=快帧2识别中
    public long confirmStartTime = 0;
    /**
     * Index 0 holds the first-seen code; a fast-frame-1 miss appends its result, which may be
     * null, so fast frame 2 can match either one.
     */
    public final ArrayList<String> pendingCodes = new ArrayList<>(2);
    /**
     * Set only by a fast-frame-1 miss; in state 2, shouldScan grants fast frame 2 only while this
     * is true.
     */
    public boolean secondConfirmPending = false;
    // 二次验证总开关
    public volatile boolean twoStepVerify = false;
    // 防重复发射：相同值在 3s 内不重复发射
    public volatile String lastPostedCode = null;
    /**
     * This field and lastPostedCode change only on the rejected-code path of handleResult;
     * accepted codes never go through the 3 s check.
     */
    public volatile long lastPostTime = 0;

    // 面单表达式规则：解析为已编译正则存内存复用；仅当原串变化才重新解析
    public volatile String lastExpressRaw = null;
    /**
     * Holds the ErrorLogger rules parsed from lastExpressRaw; it starts empty to match the initial
     * null, so a missing setting is never parsed.
     */
    public volatile List expressRules = CollectionsKt.emptyList();

    // 画面动态检测：通过 8x8 亮度网格对比判断是否静止
    public final FrameStats sceneDetector = new FrameStats();

    public BarcodeScanProcessor(@NonNull Context context, @NonNull ScanAndAuthHandler callback) {
        this.context = context;
        this.callback = callback;

        // 按设置选择识别引擎
        int engineType = context.getSharedPreferences("galneto_settings", 0).getInt("scan_engine", 0) == 1 ? 1 : 0;
        // Any stored scan_engine other than 1 falls back to type 0. fullFrameEnabled still holds
        // its initial false here, so the engine is built with false; applySettings later pushes
        // the stored barcode_1d_only value through setCode128Only when it differs.
        boolean fullFrame = this.fullFrameEnabled;
        FrameScanner scanner;
        if (engineType == 1) {
            scanner = new HmsScanEngine(context, fullFrame);
        } else {
            // The default engine gets its inner scanner from ScannerFactory and receives the same
            // flag as code128Only.
            MlkitBarcodeScanner defaultScanner = new MlkitBarcodeScanner();
            scanner = defaultScanner;
            defaultScanner.scanner = ScannerFactory.createScanner(fullFrame);
            defaultScanner.code128Only = fullFrame;
        }
        engine = scanner;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * NV21 裁切
     * - Y 平面：首尾行直拷贝，中间行做拉普拉斯锐化，条码边缘更清晰便于识别
     * - UV 平面：直拷贝
     */
    public static byte[] cropNv21(byte[] src, int srcW, int srcH, Rect rect) {
        // Copies rect out of a srcW by srcH NV21 frame into a new buffer of width*height*3/2
        // bytes. The left and top edges must be even so the interleaved chroma rows line up, which
        // computeCropRect guarantees. A rect reaching outside the frame makes indexing or
        // arraycopy throw, and scanNv21 catches that.
        int left = rect.left, top = rect.top;
        int dstW = rect.width(), dstH = rect.height();
        int ySize = dstW * dstH;
        byte[] dst = new byte[ySize * 3 / 2];

        // Sharpening needs a 3x3 neighbourhood, and crops over three million pixels are copied
        // without sharpening.
        boolean sharpen = dstW >= 3 && dstH >= 3 && (long) dstW * dstH <= 3_000_000L;
        for (int row = 0; row < dstH; row++) {
            int srcOff = (top + row) * srcW + left;
            int dstOff = row * dstW;
            // The first and last rows have no neighbour row inside the crop, so they are copied
            // unchanged, as every row is when sharpen is false.
            if (sharpen && row != 0 && row != dstH - 1) {
                // 锐化行：首尾像素直拷贝
                dst[dstOff] = src[srcOff];
                dst[dstOff + dstW - 1] = src[srcOff + dstW - 1];
                // m and bl are the offsets of the source rows directly above and below this one,
                // which supply the vertical neighbours.
                int m = srcOff - srcW;
                int bl = srcOff + srcW;
                for (int col = 1; col < dstW - 1; col++) {
                    int srcIdx = srcOff + col;
                    int center = src[srcIdx] & 0xFF;
                    // This is the sum of the four edge neighbours, not their average; the next
                    // line shifts 4*center minus this sum.
                    int avg = (src[srcIdx - 1] & 0xFF) + (src[srcIdx + 1] & 0xFF)
                            + (src[m + col] & 0xFF) + (src[bl + col] & 0xFF);
                    // 中心值叠加一半的拉普拉斯响应，结果截断到 0..255
                    int sharp = center + ((center << 2) - avg >> 1);
                    // Worked example: center 100 with neighbours summing 320 gives (400-320)>>1 =
                    // 40, so sharp = 140; the subtraction binds before the shift. A result of 255
                    // or more stores byte -1, which reads back as 255 through & 0xFF.
                    dst[dstOff + col] = (byte) (sharp <= 0 ? 0 : sharp >= 255 ? -1 : sharp);
                }
            } else {
                System.arraycopy(src, srcOff, dst, dstOff, dstW);
            }
        }

        // UV 平面直拷贝
        int uvSrcOff = srcW * srcH;
        // Chroma starts at srcW*srcH in the source and right after the luma in the destination.
        // Each chroma row serves two luma rows, so copying starts at source row top/2, and dstW
        // bytes per row hold dstW/2 interleaved pairs.
        int uvDstOff = ySize;
        // computeCropRect only returns even heights, so this division is exact for its crops.
        int halfHeight = dstH / 2;
        for (int row = 0; row < halfHeight; row++) {
            System.arraycopy(src, uvSrcOff + (top / 2 + row) * srcW + left,
                    dst, uvDstOff + row * dstW, dstW);
        }
        return dst;
    }

    /** AnalysisFrameTask's name for scanNv21. */
    public void process(@NonNull byte[] frame, int totalW, int totalH,
                        int rot, @Nullable Rect rect, boolean fullFrame,
                        @NonNull String id, long lagMs) {
        scanNv21(frame, totalW, totalH, rot, rect, fullFrame, id, lagMs);
    }

    /** The callers' name for statusSnapshot. */
    public String debugStatus() {
        return statusSnapshot();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Applies the settings tab's switches to the next scan: scan_verify_enabled turns on the
     * two-step confirmation, barcode_1d_only (default on) limits the engine to CODE_128.
     */
    public void applySettings() {
        // Reads galneto_settings from the application context every time it runs; scanNv21 and
        // scanBitmap call it after each granted session.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("galneto_settings", 0);
        twoStepVerify = prefs.getBoolean("scan_verify_enabled", false);
        boolean only1d = prefs.getBoolean("barcode_1d_only", true);
        // Only a change of barcode_1d_only is forwarded, so setCode128Only is not called on every
        // frame.
        if (only1d != fullFrameEnabled) {
            fullFrameEnabled = only1d;
            engine.setCode128Only(only1d);
        }
    }

    /** 设置暂停状态；暂停时复位确认状态机 */
    public void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing resets the confirmation state under lock, so a half-finished confirmation does
        // not carry over to the next unpause; unpausing only clears the flag.
        if (paused) {
            synchronized (lock) {
                resetState();
            }
            return;
        }
    }

    /**
     * 通过节流后开始一次识别会话，并推进确认状态机；不应识别时返回 null
     */
    @Nullable
    public ScanSession startSession(long now) {
        // A refused frame returns null without touching the state. The key names the session kind
        // and becomes the debug-save label; state 3 or above also returns null.
        if (!shouldScan(now)) {
            return null;
        }
        synchronized (lock) {
            String key;
            switch (confirmState) {
                case 0:
                    key = "normal";
                    break;
                case 1:
                    key = "fast1";
                    break;
                case 2:
                    key = "fast2";
                    break;
                default:
                    return null;
            }
            // Taking a session moves state 1 to 2 and state 2 to 3, so the next result is read as
            // fast frame 1 or 2; in state 0 only lastScanTime moves, and that is what the idle
            // interval in shouldScan measures.
            switch (confirmState) {
                case 0:
                    lastScanTime = now;
                    break;
                case 1:
                    confirmState = 2;
                    break;
                case 2:
                    confirmState = 3;
                    break;
            }
            return new ScanSession(key, now);
        }
    }

    // ========== 内部：裁切 ==========

    /**
     * 计算 NV21 裁切矩形：
     * - fullFrame=true → 整个可见帧（偶数对齐）
     * - fullFrame=false → 可见帧中间 80% 正方形
     * customRect 为 null 时可见帧即整帧
     */
    public Rect computeCropRect(int frameW, int frameH, Rect customRect, boolean fullFrame) {
        // Returns null whenever the frame or any later stage falls below a size floor; scanNv21
        // treats null as a miss.
        if (frameW < 32 || frameH < 32) return null;

        // ===== 可见帧边界：customRect 限制在帧内，若无则用全帧 =====
        int visLeft = (customRect != null) ? RangeUtils.clamp(customRect.left, 0, frameW) : 0;
        int visTop = (customRect != null) ? RangeUtils.clamp(customRect.top, 0, frameH) : 0;
        int visRight = (customRect != null) ? RangeUtils.clamp(customRect.right, 0, frameW) : frameW;
        int visBottom = (customRect != null) ? RangeUtils.clamp(customRect.bottom, 0, frameH) : frameH;

        // customRect edges were clamped into the frame, so an inverted rect gives a negative width
        // or height and returns null here.
        int visW = visRight - visLeft;
        int visH = visBottom - visTop;
        if (visW < 16 || visH < 16) return null;  // 可见帧太小，跳过

        // ===== 全帧模式：裁切 = 可见帧完整矩形，不缩放 =====
        if (fullFrame) {
            // NV21 对齐
            int cropLeft = visLeft & ~1;
            int cropTop = visTop & ~1;
            int cropRight = visRight & ~1;
            int cropBottom = visBottom & ~1;
            cropRight = cropRight & ~1;
            cropBottom = cropBottom & ~1;

            // Each edge was rounded down to even by clearing bit 0, as NV21's 4:2:0 chroma needs;
            // for example, a visible range of 101..999 becomes 100..998.
            Rect cropRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);

            if (cropRect.width() < 16 || cropRect.height() < 16) return null;

            if (logCount < 5) {
                logCount++;
                String msg = "frame=" + frameW + "x" + frameH
                        + " visible=[" + visLeft + "," + visTop + "," + visRight + "," + visBottom + "]"
                        + " finalRect=[" + cropRect.left + "," + cropRect.top + "," + cropRect.right + "," + cropRect.bottom + "]"
                        + " size=" + cropRect.width() + "x" + cropRect.height() + " fullFrame=true";
                File logDir = Logger.logDir;
            }
            return cropRect;
        }

        // ===== 中间 80% 正方形，偶数对齐并限制在可见帧内 =====
        int side = (int) (Math.min(visW, visH) * 0.8f);
        side = side & ~1;
        if (side < 16) return null;
        // Worked example: a 1280x720 frame with no customRect gives side (int)(720*0.8) = 576 and
        // centre (640,360), so the crop is [352,72,928,648].
        int centerX = visLeft + visW / 2;
        int centerY = visTop + visH / 2;
        int left = centerX - side / 2;
        int top = centerY - side / 2;
        left = left & ~1;
        top = top & ~1;
        // Rounding left and top down can move them before the visible area; these lines pull them
        // back to the even-rounded visible edge.
        if (left < (visLeft & ~1)) left = visLeft & ~1;
        if (top < (visTop & ~1)) top = visTop & ~1;
        int right = left + side;
        int bottom = top + side;
        // Right and bottom are clipped to the visible area and then rounded down, so near an edge
        // the square can shrink to a rectangle; the size check below still applies.
        if (right > visRight) right = visRight;
        if (bottom > visBottom) bottom = visBottom;
        right = right & ~1;
        bottom = bottom & ~1;
        Rect effectiveRect = new Rect(left, top, right, bottom);

        if (effectiveRect.width() < 16 || effectiveRect.height() < 16) return null;

        if (logCount < 5) {
            logCount++;
            String msg = "frame=" + frameW + "x" + frameH
                    + " visible=[" + visLeft + "," + visTop + "," + visRight + "," + visBottom + "]"
                    + " finalRect=[" + effectiveRect.left + "," + effectiveRect.top + "," + effectiveRect.right + "," + effectiveRect.bottom + "]"
                    + " side=" + effectiveRect.width();
            File logDir = Logger.logDir;
        }
        return effectiveRect;
    }

    /**
     * Bitmap 裁切：裁切区域规则同 computeCropRect（不做偶数对齐）
     */
    public Bitmap cropBitmap(Bitmap src, Rect customRect, boolean fullFrame) {
        // Uses the same visible-area and 80% square rules as computeCropRect but keeps odd edges,
        // since a Bitmap has no chroma subsampling.
        int bw = src.getWidth();
        int bh = src.getHeight();
        if (bw < 32 || bh < 32) return null;

        // ===== 可见帧边界 =====
        int visLeft = (customRect != null) ? RangeUtils.clamp(customRect.left, 0, bw) : 0;
        int visTop = (customRect != null) ? RangeUtils.clamp(customRect.top, 0, bh) : 0;
        int visRight = (customRect != null) ? RangeUtils.clamp(customRect.right, 0, bw) : bw;
        int visBottom = (customRect != null) ? RangeUtils.clamp(customRect.bottom, 0, bh) : bh;
        int visW = visRight - visLeft;
        int visH = visBottom - visTop;
        if (visW < 16 || visH < 16) return null;

        int fl = visLeft;
        int ft = visTop;
        int fr = visRight;
        int fb = visBottom;
        int fw = fr - fl;  // 可见帧的宽
        int fh = fb - ft;  // 可见帧的高

        // ===== 根据模式定裁切矩形 =====
        int cropLeft, cropTop, cropW, cropH;
        if (fullFrame) {
            // 全帧：完整可见帧矩形（不缩放）
            cropLeft = fl;
            cropTop = ft;
            cropW = fw;
            cropH = fh;
        } else {
            // 中间 80% 正方形
            int side = (int) (Math.min(fw, fh) * 0.8f);
            if (side < 16) return null;
            // Worked example: a 1000x600 bitmap with no customRect gives side 480 and centre
            // (500,300), so the square starts at (260,60).
            int centerX = fl + fw / 2;
            int centerY = ft + fh / 2;
            int left = centerX - side / 2;
            int top = centerY - side / 2;
            // The bounds fl..fr-side keep the whole square inside the visible area; side is at
            // most 80% of the shorter side, so the range is never empty.
            cropLeft = RangeUtils.clamp(left, fl, fr - side);
            cropTop = RangeUtils.clamp(top, ft, fb - side);
            cropW = side;
            cropH = side;
        }

        if (logCount < 5) {
            logCount++;
            String msg = "bitmap frame=" + bw + "x" + bh
                    + " visible=[" + visLeft + "," + visTop + "," + visRight + "," + visBottom + "]"
                    + " finalRect=[" + cropLeft + "," + cropTop + "," + (cropLeft + cropW) + "," + (cropTop + cropH) + "]"
                    + " side=" + cropW + "x" + cropH;
            File logDir = Logger.logDir;
        }
        return Bitmap.createBitmap(src, cropLeft, cropTop, cropW, cropH);
    }

    /** 状态快照 */
    public String statusSnapshot() {
        // Builds a one-line debug string; the interval it shows is 200 ms when scan_fps is 5 and
        // 333 ms for any other value, matching the idle throttle in shouldScan.
        return "paused=" + paused + " inFlight=" + inFlight.get()
                + (inFlight.get() ? "(" + (System.currentTimeMillis() - inFlightSince) + "ms)" : "")
                + " confirmState=" + confirmState + " static=" + sceneDetector.stopped
                + " interval=" + 1000L / (context.getSharedPreferences("galneto_settings", 0).getInt("scan_fps", 3) == 5 ? 5 : 3) + "ms";
    }

    // ====================================================================
    //  调试图片保存
    // ====================================================================

    /**
     * 调试保存：节流并限制总数后，在新线程中异步保存帧
     */
    public void saveFrameAsync(byte[] frame, int w, int h, int rot,
                                String id, String label,
                                boolean isCrop, int origW, int origH, Rect cropRect,
                                boolean fullFrame) {
        // Non-crop saves are limited to one per minSaveIntervalMs; crop saves skip that limit but
        // still count toward maxSaveFrames.
        if (!saveFrames) return;
        File dir = debugDir;
        if (dir == null || savedFrames.get() >= maxSaveFrames) return;

        long now = System.currentTimeMillis();
        if (!isCrop && now - lastSaveTime < minSaveIntervalMs) return;
        lastSaveTime = now;
        // incrementAndGet gives concurrent callers distinct indexes; a caller that lands past max
        // puts the counter back at max and saves nothing.
        int index = savedFrames.incrementAndGet();
        int max = maxSaveFrames;
        if (index > max) {
            savedFrames.set(max);
            return;
        }
        // Each save runs on its own new thread, so the save work happens off the calling thread;
        // FrameSaveTask receives this processor as its last argument.
        new Thread(new FrameSaveTask(frame, w, h, rot, isCrop, index, id, label, dir, now, origW, origH, cropRect, fullFrame, this)).start();
    }

    // ====================================================================
    //  识别结果处理 + 回调
    // ====================================================================

    public void handleResult(@Nullable ScanHit hit, long t0,
                             @NonNull String id, boolean fullFrame) {
        // A null hit is handled as a frame with no code; crop failures, busy submits and submit
        // errors use this to feed the state machine.
        String code = (hit != null) ? hit.code : null;

        boolean hadCode = false;
        // The key joins id, crop mode and verification mode, for example BUILTIN_GRAB-full-direct,
        // and labels the latency records.
        String save = buildStateKey(id, fullFrame);

        synchronized (lock) {
            // State 1 has no case, so a result that arrives while fast frame 1 is still awaited
            // changes nothing.
            switch (confirmState) {
                case 0: {  // IDLE
                    if (code == null) break;

                    // Without two-step verification, a high-quality first hit is confirmed at once
                    // with latency 0 and the state stays idle; otherwise the code is held and fast
                    // confirmation frames follow.
                    if (!twoStepVerify && hit != null && hit.highQuality) {
                        String msg = "高质量直通确认 code=" + code;
                        File logDir = Logger.logDir;
                        hadCode = true;
                        LatencyStats.recordConfirm(save, 0, t0);
                        break;
                    }

                    // 进入二次确认流程
                    pendingCodes.clear();
                    pendingCodes.add(code);
                    // confirmStartTime anchors the 80 ms and 160 ms fast-frame delays and the 500
                    // ms reset in shouldScan, and the reported latency is measured from it.
                    confirmStartTime = t0;
                    secondConfirmPending = false;
                    confirmState = 1;
                    String msg = "常规帧首见条码=" + code + " quality=" + (hit != null ? hit.highQuality : null) + "（二次验证=" + twoStepVerify + "）" + "，启动100ms突发确认";
                    File logDir = Logger.logDir;
                    break;
                }

                case 2: {  // 快帧1结果
                    // Fast frame 1 confirms only on an exact match with the first code; a miss
                    // keeps state 2 and sets secondConfirmPending so that shouldScan can grant
                    // fast frame 2.
                    if (code != null && code.equals(pendingCodes.get(0))) {
                        hadCode = true;
                        long latency = t0 - confirmStartTime;
                        String msg = "快帧1确认通过 code=" + code + " latency=" + latency + "ms";
                        File logDir = Logger.logDir;
                        LatencyStats.recordConfirm(save, latency, t0);
                        resetState();
                    } else {
                        pendingCodes.add(code);
                        secondConfirmPending = true;
                    }
                    break;
                }

                case 3: {  // 快帧2结果
                    // Fast frame 2 may match either the first code or fast frame 1's result;
                    // whether it passes or fails, the state returns to idle.
                    if (code != null && pendingCodes.contains(code)) {
                        long latency = t0 - confirmStartTime;
                        String msg = "快帧2确认通过 code=" + code + " latency=" + latency + "ms (前序=" + pendingCodes.get(0) + "," + CollectionUtils.getOrNull(1, pendingCodes) + ")";
                        File logDir = Logger.logDir;
                        hadCode = true;
                        LatencyStats.recordConfirm(save, latency, t0);
                    } else {
                        String msg = "突发两次确认未通过，跳过 code=" + code;
                        File logDir = Logger.logDir;
                    }
                    resetState();
                    break;
                }
            }
        }

        // 回调到主线程
        if (hadCode && code != null) {
            // 面单规则：仅原串变化才重新解析
            String raw;
            // Rules are read outside lock; a read or decrypt that throws counts as having no
            // rules.
            try {
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("galneto_auth", 0);
                raw = AuthManager.readEncrypted(context, prefs, "express_exp");
            } catch (Throwable e) {
                raw = null;
            }
            List rules;
            // Parsing happens only when the stored string differs from the last one seen,
            // including a change to or from null.
            if (Objects.equals(raw, lastExpressRaw)) {
                rules = expressRules;
            } else {
                if (raw != null && !StringUtils.isBlank(raw)) {
                    ArrayList<ErrorLogger> list = new ArrayList<>();
                    rules = list;
                    StringBuilder sb = new StringBuilder();
                    boolean inQuote = false;
                    // Single quotes group text, so commas inside them stay in the rule; outside
                    // quotes a comma ends a rule. Example: 'A,B',^SF\d+ yields the rules A,B and
                    // ^SF\d+, and addRule drops the empty piece between the closing quote and the
                    // comma.
                    for (int i = 0; i < raw.length(); i++) {
                        char ch = raw.charAt(i);
                        if (ch == '\'') {
                            if (inQuote) {
                                addRule(sb, list);
                                inQuote = false;
                            } else {
                                inQuote = true;
                            }
                        } else if (ch == ',' && !inQuote) {
                            addRule(sb, list);
                        } else {
                            sb.append(ch);
                        }
                    }
                    addRule(sb, list);
                } else {
                    rules = CollectionsKt.emptyList();
                }
                // The cache is updated even when the result is empty, so a blank string is not
                // parsed again.
                lastExpressRaw = raw;
                expressRules = rules;
                Logger.log("SCAN", "BarcodeScanProcessor.expressRules", "面单规则条数=" + rules.size() + " 原串=" + (raw != null ? StringUtils.truncate(160, raw) : "无"));
            }

            // 有规则时按规则匹配；无规则时按内置规则判断条码是否有效
            boolean accepted;
            // Any rule whose pattern finds a match anywhere in the code accepts it; a rule that
            // throws while matching counts as no match.
            if (!rules.isEmpty()) {
                accepted = false;
                for (Object item : rules) {
                    ErrorLogger rule = (ErrorLogger) item;
                    boolean matchedRule;
                    try {
                        matchedRule = rule.pattern.matcher(code).find();
                    } catch (Throwable e) {
                        matchedRule = false;
                    }
                    if (matchedRule) {
                        accepted = true;
                        break;
                    }
                }
            } else {
                // With no rules, the built-in checks apply, starting with a length of 3 to 50
                // characters and not blank.
                accepted = code.length() >= 3 && code.length() <= 50 && !StringUtils.isBlank(code);
                if (accepted) {
                    // A code made of one repeated character, such as 0000, is rejected.
                    char first = code.charAt(0);
                    boolean allSame = true;
                    for (int i = 0; i < code.length(); i++) {
                        if (code.charAt(i) != first) { allSame = false; break; }
                    }
                    if (allSame) accepted = false;
                }
                if (accepted) {
                    // At least one letter or digit is required, so a code of punctuation alone is
                    // rejected.
                    boolean hasAlnum = false;
                    for (int i = 0; i < code.length(); i++) {
                        if (Character.isLetterOrDigit(code.charAt(i))) { hasAlnum = true; break; }
                    }
                    if (!hasAlnum) accepted = false;
                }
                if (accepted) {
                    // Codes of eight or more digits only skip the run test; any other code with
                    // four equal characters in a row is rejected. For example, AB1111 fails while
                    // 100000001 passes.
                    boolean onlyDigit = true;
                    if (code.length() >= 8) {
                        for (int i = 0; i < code.length(); i++) {
                            if (!Character.isDigit(code.charAt(i))) { onlyDigit = false; break; }
                        }
                    } else {
                        onlyDigit = false;
                    }
                    if (!onlyDigit) {
                        boolean repeat4 = false;
                        int run = 1;
                        for (int i = 1; i < code.length(); i++) {
                            if (code.charAt(i) == code.charAt(i - 1)) {
                                run++;
                                if (run >= 4) { repeat4 = true; break; }
                            } else {
                                run = 1;
                            }
                        }
                        if (repeat4) accepted = false;
                    }
                }
                if (accepted) {
                    // Control characters and DEL are rejected. Every character must lie in
                    // printable ASCII, CJK Unified Ideographs, Hiragana and Katakana, Hangul
                    // Syllables, Halfwidth and Fullwidth Forms, or General Punctuation.
                    for (int i = 0; i < code.length(); i++) {
                        char ch = code.charAt(i);
                        if (ch < 0x20 || ch == '\u007F') { accepted = false; break; }
                        boolean visible = (0x20 <= ch && ch < 0x7F)
                                || (0x4E00 <= ch && ch < 0xA000)
                                || (0x3040 <= ch && ch < 0x3100)
                                || (0xAC00 <= ch && ch < 0xD7B0)
                                || (0xFF00 <= ch && ch < 0xFFF0)
                                || (0x2000 <= ch && ch < 0x2070);
                        if (!visible) { accepted = false; break; }
                    }
                }
            }
            // An accepted code is posted with 0 at once and skips the duplicate check.
            if (accepted) {
                mainHandler.post(new BarcodeNotifyTask(this, code, 0));
                return;
            }
            // A rejected code is posted with 1, but the same code within 3000 ms of its last post
            // is dropped.
            long now = System.currentTimeMillis();
            boolean dup = (now - lastPostTime < 3000) && code.equals(lastPostedCode);
            if (!dup) {
                lastPostTime = now;
                lastPostedCode = code;
                mainHandler.post(new BarcodeNotifyTask(this, code, 1));
            }
        }
    }

    // ========== 内部：画面动态检测 ==========

    /** 每 300ms 采样一次 8x8 亮度网格，连续 5 秒无变化后标记为静止 */
    public void detectSceneMotion(byte[] frame, int w, int h) {
        // The 300 ms gate is passed before the size checks, so a frame rejected by them still uses
        // up the slot.
        long now = System.currentTimeMillis();
        if (now - sceneDetector.lastTimeMs < 300) return;
        sceneDetector.lastTimeMs = now;
        if (w < 8 || h < 8) return;
        // Only the first w*h bytes are read, which for NV21 is the luma plane.
        int sz = w * h;
        if (frame.length < sz) return;
        // Example: a 640x480 frame gives 80x60 cells, each averaged from four samples at offsets
        // 20 and 60 across and 15 and 45 down.
        int dx = w / 8;
        int dy = h / 8;
        if (dx <= 0 || dy <= 0) return;

        int[] curr = new int[64];
        for (int cy = 0; cy < 8; cy++) {
            int yStart = cy * dy;
            for (int cx = 0; cx < 8; cx++) {
                int xStart = cx * dx;
                int sum = 0;
                for (int sy = 0; sy < 2; sy++) {
                    int sampleY = yStart + dy / 4 + (dy / 2) * sy;
                    if (sampleY > h - 1) sampleY = h - 1;
                    int yOff = sampleY * w;
                    for (int sx = 0; sx < 2; sx++) {
                        int sampleX = xStart + dx / 4 + (dx / 2) * sx;
                        if (sampleX > w - 1) sampleX = w - 1;
                        sum += (int) frame[yOff + sampleX] & 0xFF;
                    }
                }
                curr[cy * 8 + cx] = sum / 4;
            }
        }

        // The first usable sample only seeds the baseline and starts the still timer.
        if (!sceneDetector.ready) {
            System.arraycopy(curr, 0, sceneDetector.buckets, 0, 64);
            sceneDetector.ready = true;
            sceneDetector.totalTimeMs = now;
            return;
        }

        // Each sample is compared with the previous one, about 300 ms earlier, not with a fixed
        // reference, because the baseline is overwritten below.
        int totalDiff = 0;
        int maxDiff = 0;
        int bigCellCount = 0;
        for (int i = 0; i < 64; i++) {
            int d = Math.abs(curr[i] - sceneDetector.buckets[i]);
            totalDiff += d;
            if (d > maxDiff) maxDiff = d;
            if (d >= 30) bigCellCount++;
        }
        int meanDiff = totalDiff / 64;
        System.arraycopy(curr, 0, sceneDetector.buckets, 0, 64);

        // A sample counts as still when the mean cell change is under 10 and at most one cell
        // moved by 30 or more; still samples must span 5000 ms from totalTimeMs before stopped is
        // set.
        if (meanDiff < 10 && (bigCellCount < 2 || maxDiff < 30)) {
            long elapsed = now - sceneDetector.totalTimeMs;
            if (!sceneDetector.stopped && elapsed >= 5 * 1000L) {
                sceneDetector.stopped = true;
                Logger.log(TAG, "SceneMotionDetector", "画面连续5000ms无变化 → 降为低频扫码 meanDiff=" + meanDiff);
            }
        } else {
            // Any movement restarts the still timer and clears stopped.
            sceneDetector.totalTimeMs = now;
            if (sceneDetector.stopped) {
                sceneDetector.stopped = false;
                Logger.log(TAG, "SceneMotionDetector", "画面恢复变化 → 恢复扫码 meanDiff=" + meanDiff + " cells=" + bigCellCount + " max=" + maxDiff);
            }
        }
    }

    // ========== 内部：识别提交 ==========

    public void submitFrame(@Nullable RangeUtils frame,
                             int totalW, int totalH, long cropMs, long t0,
                             @NonNull ScanSession session,
                             @NonNull String saveId, boolean fullFrame,
                             @Nullable byte[] cropBuf, int cw, int ch,
                             int rot, long lagStartMs) {
        // Timing here uses the session's start time, so a busy or failed submit reaches
        // handleResult on the same clock as the confirmation delays.
        long tStart = session.startMs;

        // inFlight 标志
        if (!inFlight.compareAndSet(false, true)) {
            handleResult(null, tStart, saveId, fullFrame);
            return;
        }
        // Reaching this line means this call took inFlight, because a frame that finds one pending
        // is reported as a miss instead of being queued. This method leaves inFlight set when the
        // submit succeeds, and shouldScan clears it once it is older than 3000 ms.
        inFlightSince = System.currentTimeMillis();

        long tSubmit = System.currentTimeMillis();
        // The task carries the session, crop buffer and timings, and it is passed to the engine
        // together with the frame.
        ScanTask task = new ScanTask(tSubmit, tStart, cropBuf, this, cw, ch, rot, saveId, session, totalW, totalH, fullFrame, t0, cropMs, lagStartMs);

        try {
            // NV21 and Bitmap frames take separate engine calls; any other frame type throws, and
            // the catch below turns that into a miss.
            if (frame instanceof FrameResult) {
                // NV21：通过 FrameScanner 统一提交
                engine.scanFrame(((FrameResult) frame).data, ((FrameResult) frame).width, ((FrameResult) frame).height, ((FrameResult) frame).rotation,
                        task);
                return;
            }
            if (!(frame instanceof BitmapResult)) {
                throw new UnknownCameraTypeException();
            }
            // Bitmap：通过 FrameScanner 统一提交
            engine.scanBitmap(((BitmapResult) frame).bitmap, ((BitmapResult) frame).rotation, task);
        } catch (Throwable t) {
            Logger.log(TAG, "BarcodeScanProcessor.submit",
                    "提交识别异常：" + t.getClass().getSimpleName() + " " + LogHolder.stackTrace(t));
            // The finally clears inFlight even if handleResult throws.
            try {
                handleResult(null, tStart, saveId, fullFrame);
            } finally {
                inFlight.set(false);
            }
        }
    }

    /**
     * The steps run in this order: session, settings, crop rect, crop with sharpening, debug save,
     * submit. Each early return after a granted session reports a miss, so a fast confirmation
     * frame that cannot be scanned still moves the confirmation forward.
     */
    public void scanNv21(@NonNull byte[] frame, int totalW, int totalH,
                          int rot, @Nullable Rect rect, boolean fullFrame,
                          @NonNull String id, long lagMs) {
        // 节流/状态机判定未通过时丢弃本帧
        ScanSession session = startSession(System.currentTimeMillis());
        if (session == null) return;
        // Settings are read only after a session is granted, so throttled frames do not touch the
        // preferences.
        applySettings();
        long tStart = session.startMs;

        long tCrop = System.currentTimeMillis();
        Rect crop;
        try {
            crop = computeCropRect(totalW, totalH, rect, fullFrame);
        } catch (Exception e) {
            String msg = "裁剪失败: " + e.getMessage();
            File logDir = Logger.logDir;
            handleResult(null, tStart, id, fullFrame);
            return;
        }
        if (crop == null) {
            handleResult(null, tStart, id, fullFrame);
            return;
        }

        byte[] cropped;
        try {
            cropped = cropNv21(frame, totalW, totalH, crop);
        } catch (Exception e) {
            String msg = "NV21裁剪失败: " + e.getMessage();
            File logDir = Logger.logDir;
            handleResult(null, tStart, id, fullFrame);
            return;
        }
        long cropMs = System.currentTimeMillis() - tCrop;

        // 调试保存
        saveFrameAsync(cropped, crop.width(), crop.height(), rot, id, (String) session.key,
                false, totalW, totalH, crop, fullFrame);

        // 提交识别
        long t0 = System.currentTimeMillis() - tStart;
        // t0 is the time from session start to submit, which covers cropping and saving; the
        // cropped buffer is passed both as the frame data and as cropBuf.
        submitFrame(new FrameResult(cropped, crop.width(), crop.height(), rot),
                totalW, totalH, cropMs, t0,
                session, id, fullFrame, cropped, crop.width(), crop.height(), rot, lagMs);
    }

    /**
     * Bitmap path with the fixed id BUILTIN_GRAB; it passes no crop buffer and no lag, and reports
     * the full bitmap's size as the total size.
     */
    public void scanBitmap(@NonNull Bitmap fullBitmap, int rot,
                            @Nullable android.graphics.Rect customRect, boolean fullFrame) {
        // 节流/状态机判定未通过时丢弃本帧
        ScanSession session = startSession(System.currentTimeMillis());
        if (session == null) return;
        applySettings();
        long tStart = session.startMs;
        long tCrop = System.currentTimeMillis();

        Bitmap cropped;
        try {
            cropped = cropBitmap(fullBitmap, customRect, fullFrame);
        } catch (Exception e) {
            String msg = "Bitmap裁剪失败: " + e.getMessage();
            File logDir = Logger.logDir;
            handleResult(null, tStart, "BUILTIN_GRAB", fullFrame);
            return;
        }
        long cropMs = System.currentTimeMillis() - tCrop;
        if (cropped == null) {
            handleResult(null, tStart, "BUILTIN_GRAB", fullFrame);
            return;
        }

        long tElapsed = System.currentTimeMillis() - tStart;

        submitFrame(new BitmapResult(cropped, rot),
                fullBitmap.getWidth(), fullBitmap.getHeight(),
                cropMs, tElapsed,
                session, "BUILTIN_GRAB", fullFrame, null, 0, 0, rot, 0);
    }

    public boolean shouldScan(long now) {
        // The pause flag is checked first, so a paused processor takes no further steps here.
        if (paused) return false;

        // inFlight 超时保护：回调丢失时强制复位
        if (inFlight.get()) {
            // A recognition that has been in flight for more than 3000 ms is treated as a lost
            // callback and released, so scanning can go on.
            if (now - inFlightSince > 3000) {
                inFlight.set(false);
                Logger.log("SCAN", "BarcodeScanProcessor.inFlight", "识别在途超时 " + (now - inFlightSince) + "ms（回调丢失），强制复位");
            } else {
                return false;
            }
        }

        int minInterval;
        synchronized (lock) {
            // 状态机死锁保护：非IDLE超过500ms强制复位
            if (confirmState != 0 && now - confirmStartTime > 500) {
                resetState();
            }
            switch (confirmState) {
                case 0:  // IDLE
                    // Example: scan_fps 5 gives 200 ms between idle sessions; any other value
                    // gives 1000/3 = 333 ms.
                    minInterval = 1000 / (context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("scan_fps", 3) == 5 ? 5 : 3);
                    return now - lastScanTime >= minInterval;
                case 1:  // 首见后等待快帧1
                    // Fast frame 1 is granted 80 ms after first sight; fast frame 2 only after a
                    // miss and 160 ms; state 3 waits for its result.
                    minInterval = 80;
                    return now - confirmStartTime >= minInterval;
                case 2:  // 快帧1未命中时等待快帧2
                    return secondConfirmPending && now - confirmStartTime >= 160;
                default:
                    return false;
            }
        }
    }

    public String buildStateKey(@NonNull String id, boolean fullFrame) {
        // Example: id BUILTIN_GRAB in box mode without verification gives BUILTIN_GRAB-box-direct.
        return id + "-" + (fullFrame ? "full" : "box") + "-" + (twoStepVerify ? "verify" : "direct");
    }

    /**
     * Every caller shown, namely setPaused, startSession's callers through shouldScan, and
     * handleResult, runs this inside synchronized(lock).
     */
    public void resetState() {
        confirmState = 0;
        pendingCodes.clear();
        secondConfirmPending = false;
        // Setting lastScanTime to confirmStartTime makes the next idle session wait the normal
        // interval counted from when confirmation began, not from the last fast frame.
        lastScanTime = confirmStartTime;
    }

    /**
     * Trims the piece and empties the buffer so the caller can reuse it, then skips empty pieces.
     * The piece is passed with "(?-i)" to StringUtils.withPrefix and built into an ErrorLogger; if
     * that throws, the rule is dropped and parsing goes on.
     */
    public static void addRule(StringBuilder sb, ArrayList<ErrorLogger> rules) {
        String s = StringUtils.trim(sb.toString()).toString();
        sb.setLength(0);
        if (s.length() == 0) return;
        Object result;
        try { result = new ErrorLogger(StringUtils.withPrefix(s, "(?-i)")); } catch (Throwable e) { result = new ErrorResult(e); }
        if (!(result instanceof ErrorResult)) rules.add((ErrorLogger) result);
    }
}
