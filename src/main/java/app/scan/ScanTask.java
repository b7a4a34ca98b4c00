/*
 * Carries one frame's capture data and timing, and delivers the decoding outcome back to
 * BarcodeScanProcessor. onResult derives ML and end-to-end latency from startMs and captureMs.
 * When a code was found and raw data is present, it saves the frame asynchronously. It emits
 * metrics, records them in LatencyStats under a key built from source and fullFrame, and then
 * passes the result to the processor. handleError logs the throwable and passes a null result
 * instead. Both paths clear the processor's inFlight flag in a finally block, so the flag is
 * released even if reporting throws.
 */
package app.scan;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.LogHolder;

/**
 * 单帧识别的回调：汇总耗时统计并把结果交回处理器，结束时清除进行中标记。
 */
public final class ScanTask {

    /**
     * Wall-clock milliseconds when decoding started; onResult measures mlMs from it.
     */
    public final long startMs;
    /**
     * Wall-clock milliseconds at capture; totalMs and handleResult both use it, so it must share
     * System.currentTimeMillis's time base.
     */
    public final long captureMs;
    /**
     * When null, nothing is saved even if a code is found.
     */
    @Nullable public final byte[] data;
    public final int width;
    public final int height;
    public final int rotation;
    /**
     * Stage timings measured by the caller and reported unchanged; decodeMs has no field and is
     * reported as zero.
     */
    public final long preMs;
    public final long cropMs;
    public final long convMs;
    /**
     * Size of the frame the decoder saw, reported in metrics and passed to saveFrameAsync next to
     * the raw width and height.
     */
    public final int frameWidth;
    public final int frameHeight;
    @NonNull public final String source;
    public final boolean fullFrame;
    @NonNull public final ScanSession kind;
    public final BarcodeScanProcessor engine;

    public ScanTask(
            long startMs,
            long captureMs,
            @Nullable byte[] data,
            BarcodeScanProcessor engine,
            int width,
            int height,
            int rotation,
            @NonNull String source,
            @NonNull ScanSession kind,
            int frameWidth,
            int frameHeight,
            boolean fullFrame,
            long preMs,
            long cropMs,
            long convMs
    ) {
        this.startMs = startMs;
        this.captureMs = captureMs;
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.preMs = preMs;
        this.cropMs = cropMs;
        this.convMs = convMs;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.source = source;
        this.fullFrame = fullFrame;
        this.kind = kind;
        this.engine = engine;
    }

    /**
     * Reports the failure as a miss: the processor gets a null result with the same capture time,
     * source and fullFrame a real result would carry.
     */
    public void handleError(@NonNull Throwable t) {
        try {
            String errType = t.getClass().getSimpleName();
            String errMsg = LogHolder.describe(t);
            app.crash.Logger.d(
                    "SCAN",
                    "BarcodeScanProcessor.error",
                    "识别异常: " + errType + " " + errMsg + " (source=" + source + ", kind=" + (String) kind.label + ")"
            );
            engine.handleResult(null, captureMs, source, fullFrame);
        } finally {
            // In finally so a throwing logger or handleResult still releases the flag.
            engine.inFlight.set(false);
        }
    }

    public void onResult(@Nullable ScanHit result) {
        final String code = result != null ? result.code : null;
        // Both spans end at call time, e.g. captureMs 950, startMs 1000, now 1080 give totalMs 130
        // and mlMs 80.
        long mlMs = System.currentTimeMillis() - startMs;
        long totalMs = System.currentTimeMillis() - captureMs;
        try {
            // Only found codes with raw data are saved; the whole unrotated frame is described by
            // the Rect(0, 0, width, height) region.
            if (code != null && data != null) {
                engine.saveFrameAsync(
                        data,
                        width,
                        height,
                        rotation,
                        source,
                        (String) kind.label,
                        true,
                        frameWidth,
                        frameHeight,
                        new Rect(0, 0, width, height),
                        fullFrame
                );
            }
            // 性能摘要（当前未输出）
            String perfSummary = "engine=" + (engine.engine instanceof HmsScanEngine ? 1 : 0)
                    + " source=" + source
                    + " kind=" + (String) kind.label
                    + " fullFrame=" + fullFrame
                    + " verify=" + engine.twoStepVerify
                    + " only1d=" + engine.fullFrameEnabled
                    + " frame=" + frameWidth + "x" + frameHeight
                    + " preMs=" + preMs
                    + " cropMs=" + cropMs
                    + " decodeMs=0 convMs=" + convMs
                    + " mlMs=" + mlMs
                    + " totalMs=" + totalMs
                    + " found=" + (code != null);
            // The engine field is 1 when the processor's engine is an HmsScanEngine and 0
            // otherwise; the other pairs mirror the summary fields.
            U2.p_2.u0(
                    new T2.b_2("engine", engine.engine instanceof HmsScanEngine ? 1 : 0),
                    new T2.b_2("source", source),
                    new T2.b_2("kind", (String) kind.label),
                    new T2.b_2("fullFrame", fullFrame),
                    new T2.b_2("verify", engine.twoStepVerify),
                    new T2.b_2("only1d", engine.fullFrameEnabled),
                    new T2.b_2("preMs", preMs),
                    new T2.b_2("cropMs", cropMs),
                    new T2.b_2("decodeMs", 0L),
                    new T2.b_2("convMs", convMs),
                    new T2.b_2("mlMs", mlMs),
                    new T2.b_2("totalMs", totalMs),
                    new T2.b_2("found", code != null)
            );
            // Latency is recorded before handleResult, so statistics include this frame even if
            // result handling throws.
            app.perf.stats.LatencyStats.recordFrame(
                    engine.buildStateKey(source, fullFrame),
                    mlMs,
                    totalMs,
                    code != null,
                    preMs
            );
            engine.handleResult(result, captureMs, source, fullFrame);
        } finally {
            engine.inFlight.set(false);
        }
    }
}
