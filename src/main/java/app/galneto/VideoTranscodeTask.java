/*
 * Finishes a recording: it stores a record for the clip in the express repository, transcodes it
 * on a separate daemon thread while waiting up to six minutes, and reports the outcome. The record
 * and the first UI refresh come before transcoding, so the record exists even if transcoding fails
 * or times out. FileCopyTask returns its result through an AtomicBoolean and a CountDownLatch. A
 * second refresh follows, and on failure RangeUtils.diagnostic is written to transcode_diag.txt
 * and passed to a BackgroundTask of kind 5.
 */
package app.galneto;

import android.content.Context;
import android.content.SharedPreferences;

import app.camera.BackgroundTask;
import app.crash.Logger;
import app.exec.RangeUtils;
import app.express.ExpressRepository;
import app.imageanalysis.CloseUtils;
import java.nio.charset.StandardCharsets;
import kotlin.io.FilesKt;
import result.ErrorResult;
import app.common.LogField;
import text.StringFormatter;
import app.analytics.Analytics;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频转码 + 入库 + UI 刷新 + 失败诊断。
 */
public final class VideoTranscodeTask implements Runnable {
    /**
     * Recording start in wall-clock milliseconds; run derives the duration in whole seconds from
     * it, so 95,400 ms elapsed gives 95.
     */
    public final long startMillis;
    public final Context context;
    public final File videoFile;
    public final UsbCameraFragment controller;
    public final String basePath;
    public final boolean skipTranscode;
    public final String order;
    public final boolean audioEnabled;
    public final boolean mirrored;

    public VideoTranscodeTask(long startMillis, Context appContext, File tempFile, UsbCameraFragment owner, String base, boolean skip, String orderCode, boolean hasAudio, boolean mirror) {
        this.startMillis = startMillis;
        this.context = appContext;
        this.videoFile = tempFile;
        this.controller = owner;
        this.basePath = base;
        this.skipTranscode = skip;
        this.order = orderCode;
        this.audioEnabled = hasAudio;
        this.mirrored = mirror;
    }

    @Override
    public void run() {
        long millis = this.startMillis;
        Context appContext = this.context;
        File tempFile = this.videoFile;
        UsbCameraFragment owner = this.controller;
        String base = this.basePath;
        boolean skip = this.skipTranscode;
        String orderCode = this.order;
        boolean hasAudio = this.audioEnabled;
        boolean mirror = this.mirrored;
        // 1. 转码前先写入记录
        long duration = (System.currentTimeMillis() - millis) / 1000;
        // Stays 0 when tag_switch_enabled is off; otherwise it takes tag_index. Both are read from
        // galneto_settings, and tag_switch_enabled defaults to true.
        int watermarkMode = 0;
        Context appCtx = appContext.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE);
        boolean withWatermark = prefs.getBoolean("tag_switch_enabled", true);
        if (withWatermark) {
            watermarkMode = appContext.getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0);
        }
        if (tempFile.exists()) {
            try {
                CloseUtils.deleteWithContext(tempFile, appContext);
            } catch (Throwable ignored) {
            }
        }
        // Insert failures are swallowed so transcoding still proceeds; the duration is passed as
        // int seconds.
        try {
            ExpressRepository.insertRecordDefaultCategory(appContext, base, orderCode, "内置相机", true, (int) duration, watermarkMode, 128);
        } catch (Throwable ignored) {
        }
        // 2. 刷新 UI
        controller.mainHandler.post(new CameraStateTask(controller, 0));
        // 3. 转码
        File outFile = new File(base.concat(".wmtmp.mp4"));
        boolean transcoded = false;
        // With skip set, no transcode runs and the file only has to exceed the same 10000-byte
        // floor that FileCopyTask uses.
        if (skipTranscode) {
            transcoded = tempFile.exists() && tempFile.length() > 10000;
        } else {
            if (tempFile.exists()) {
                // 在守护线程中转码，最多等待 6 分钟；超时或出错视为失败
                CountDownLatch done = new CountDownLatch(1);
                AtomicBoolean ok = new AtomicBoolean(false);
                // The thread is a daemon, so a transcode still running after the wait does not
                // keep the JVM from exiting. audioEnabled, order, startMillis and mirrored fill
                // the task's keepSource, tag, startMillis and fastStart slots.
                Thread transcodeThread = new Thread(new FileCopyTask(tempFile, outFile, audioEnabled, order, startMillis, mirrored, controller, ok, done));
                transcodeThread.setName("video-transcode");
                transcodeThread.setDaemon(true);
                transcodeThread.start();
                Object outcome;
                try {
                    // await returns false on timeout, which makes outcome false without reading
                    // ok; an interrupt or other throwable becomes an ErrorResult, which also
                    // counts as failure.
                    outcome = done.await(6, TimeUnit.MINUTES) && ok.get();
                } catch (Throwable err) {
                    outcome = new ErrorResult(err);
                }
                transcoded = outcome instanceof ErrorResult ? false : (Boolean) outcome;
                // A nonzero count means the wait timed out; the transcode thread keeps running and
                // may still replace the original afterwards.
                if (done.getCount() > 0) {
                    String timeoutMsg = StringFormatter.format("转码超时6分钟放弃等待，保留原片入库 file=", tempFile.getName());
                    File logFile = Logger.logFile;
                }
            }
        }
        // The diagnostic is read once, after the wait has ended.
        String diagText = RangeUtils.diagnostic;
        // deleteWithContext publishes the file to the gallery. The recording, rewritten in place
        // by FileCopyTask, is published again only after a real, successful transcode.
        if (!skipTranscode && transcoded && tempFile.exists()) {
            try {
                CloseUtils.deleteWithContext(tempFile, appContext);
            } catch (Throwable ignored) {
            }
        }
        // 4. 回主线程刷新 UI
        controller.mainHandler.post(new CameraStateTask(controller, 1));
        // On failure, the diagnostic is saved to transcode_diag.txt in the app's external files
        // directory, ignoring write errors, and is posted with that file to a BackgroundTask of
        // kind 5.
        if (transcoded) {
            String doneMsg = StringFormatter.buildMessage("视频处理完成并保存 file=", tempFile.getName(), " order=", order);
            Analytics.track(new LogField("file", tempFile.getName()), new LogField("order", orderCode == null ? "" : orderCode));
            File logFile = Logger.logFile;
        } else {
            // 写诊断信息到文件
            File diagOut = new File(appContext.getExternalFilesDir(null), "transcode_diag.txt");
            try {
                FilesKt.writeText(diagOut, diagText, StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
            }
            controller.mainHandler.post(new BackgroundTask(controller, diagText, diagOut, 5));
        }
    }
}
