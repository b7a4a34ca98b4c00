/*
 * Runs after a built-in camera recording ends, and does nothing if the fragment's binding is null.
 * It clears the active recording, reports success or failure to the fragment, and restores the
 * session when no recording is active and the fragment is not busy. On a nonzero error code it
 * records the failed latency, deletes the file and shows a toast. Otherwise it logs the output
 * size, decides whether post-processing is needed, and queues a VideoTranscodeTask on the
 * fragment's background executor.
 */
package app.galneto;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.miriza.sellerhelper.R;

import java.io.File;

import app.perf.stats.LatencyStats;

/**
 * 录像结束后的处理任务。
 * <p>
 * <ol>
 *   <li>录像失败处理：检查错误码，失败时记录耗时、删除文件并提示</li>
 *   <li>读取视频分辨率（MediaMetadataRetriever）用于诊断</li>
 *   <li>读取水印设置，把后续处理交给 VideoTranscodeTask 在后台执行</li>
 * </ol></p>
 */
public final class VideoPostProcessTask implements Runnable {
    public final UsbCameraFragment owner;
    /** 录像结束事件，含错误码 */
    public final O.V_2 captureResult;
    /** 输出的视频文件 */
    public final File videoFile;
    /** 为 true 时不做后期处理 */
    public final boolean keepOriginal;
    /** 视频文件路径 */
    public final String path;

    /**
     * @param owner          当前 Fragment 对象
     * @param captureResult  录像结束事件
     * @param videoFile      输出的视频文件
     * @param keepOriginal   为 true 时不做后期处理
     * @param path           视频文件路径
     */
    public VideoPostProcessTask(UsbCameraFragment owner,
            O.V_2 captureResult,
            File videoFile,
            boolean keepOriginal,
            String path) {
        this.owner = owner;
        this.captureResult = captureResult;
        this.videoFile = videoFile;
        this.keepOriginal = keepOriginal;
        this.path = path;
    }

    @Override
    public void run() {
        if (owner.binding != null) {
            // recording is cleared before onRecordStopped runs. restoreSession runs only if
            // recording is still null afterwards and the fragment is not busy.
            owner.recording = null;

            // The result is cast to O.P_2, and its b field is read as the error code, where 0
            // means success.
            O.P_2 error = (O.P_2) captureResult;
            boolean hasError = error.b != 0;
            owner.onRecordStopped(!hasError);
            if (owner.recording == null && !owner.busy) {
                owner.restoreSession();
            }
            // 若有录制错误：通知用户并返回
            if (hasError) {
                // elapsedMillis is reset to 0 in every failure case, and a stored value of 0 skips
                // the latency record.
                long start = owner.elapsedMillis;
                owner.elapsedMillis = 0L;
                // 记录失败录制的耗时
                if (start > 0L) {
                    // The latency is the current wall-clock time minus elapsedMillis. Example: a
                    // start of 1 000 000 and a current time of 1 004 500 records 4 500 ms as a
                    // failed start.
                    LatencyStats.recordStart("BUILTIN", System.currentTimeMillis() - start, false);
                }

                // The result of delete() is not checked. customFileName is cleared here because
                // this path returns before the later clear.
                videoFile.delete();
                owner.customFileName = null;

                owner.showToast(1, owner.getString(R.string.builtin_record_failed, "code=" + error.b));
                return;
            }
            // 读取视频分辨率用于诊断
            try {
                // The metadata only feeds a diagnostic. Any failure here, such as an unreadable
                // path, is ignored, and processing continues.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(path);
                String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                mmr.release();
                String logMsg = "内置相机录制产物=" + videoWidth + "x" + videoHeight + " tier=" + owner.resolutionTiers.get(owner.resolutionTierIndex).label;
                U2.p_2.t0(new T2.b_2("tier", owner.resolutionTiers.get(owner.resolutionTierIndex).label));
            } catch (Throwable ignored) {
            }

            // waybill is read before customFileName is cleared a few lines below.
            String waybill = owner.customFileName;
            long duration = owner.recordStartTime;
            boolean hasAudio = owner.isAudioEnabled();
            Context ctx = owner.getContext();
            Context appContext = ctx != null ? ctx.getApplicationContext() : null;
            // Watermarking defaults to true when the setting was never stored, and is false when
            // there is no context.
            boolean watermark = appContext != null && appContext.getApplicationContext().getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).getBoolean("video_watermark", true);
            owner.customFileName = null;
            // 需要水印、音频或强制处理且未要求跳过时，进行后期处理
            boolean skipProcessing = true;
            // Example: with the watermark off, no audio and no forced processing, skipProcessing
            // stays true. With the watermark on but keepOriginal true, it also stays true.
            if ((watermark || hasAudio || owner.forceVideoProcessing) && !keepOriginal) {
                skipProcessing = false;
            }
            if (!skipProcessing) {
                String processingMsg = "视频后台处理中 path=" + path + " order=" + waybill;
            }
            // 后台执行后续处理
            if (appContext != null) {
                // Without a context, no VideoTranscodeTask is queued, and the file stays as
                // recorded.
                owner.backgroundExecutor.execute(new VideoTranscodeTask(duration, appContext, videoFile, owner, path, skipProcessing, waybill, hasAudio, watermark));
            }
        }
    }

}
