/*
 * Finalizes a stopped recording when invoked: it logs the file's state, then decides from the file
 * and the fed video stats whether to keep it, discard it or fail the session. A file is usable
 * when it exists, is non-empty and DirectVideoEncoder.hasMoov accepts it. With a RecordSession, a
 * usable file is then kept only if elapsed time, fed duration, frame count and size pass the
 * thresholds. Kept files reach the gallery and ExpressRepository through RecordingWorker on the
 * fragment's backgroundExecutor when the view is alive, or inline on this thread when it is not.
 * An unusable file ends in RecordSession.onRecordFailed.
 */
package app.uvc;

import app.galneto.RecordSession;
import app.galneto.StorageCheckTask;
import app.galneto.UsbCameraFragment;

import android.content.Context;

import app.crash.Logger;
import app.express.ExpressRepository;

import com.serenegiant.encoder.DirectVideoEncoder;

import g3.l_2;
import g3.m_2;

import java.io.File;
import java.util.concurrent.Executor;

import media.GalleryUtils;

import T2.b_2;
import T2.g_2;
import U2.p_2;

import kotlin.jvm.functions.Function0;

public final class FinishRecordingTask implements Function0<Object> {
    public final File outputFile;
    public final boolean normalStop;
    /**
     * Read only through its field a, as the fed video duration in milliseconds.
     */
    public final m_2 feedStats;
    /**
     * Read only through its field a, as the number of fed frames.
     */
    public final l_2 frameStats;
    public final boolean audioEnabled;
    public final RecordSession session;

    public FinishRecordingTask(File outputFile, boolean normalStop, m_2 feedStats, l_2 frameStats, boolean audioEnabled, RecordSession recordSession, UvcEngine uvcEngine) {
        this.outputFile = outputFile;
        this.normalStop = normalStop;
        this.feedStats = feedStats;
        this.frameStats = frameStats;
        this.audioEnabled = audioEnabled;
        this.session = recordSession;
    }

    /** The fed duration (ms) and frame count as plain values, as UvcEngine.finishRecording passes them. */
    public FinishRecordingTask(File outputFile, boolean normalStop, long fedDurationMs, int fedFrames, boolean audioEnabled, RecordSession recordSession, UvcEngine uvcEngine) {
        // Wraps the plain values in fresh holders, so both constructors leave the task in the same
        // shape.
        this(outputFile, normalStop, longRef(fedDurationMs), intRef(fedFrames), audioEnabled, recordSession, uvcEngine);
    }

    /**
     * Builds an m_2 from 0, then overwrites its field a with the given value.
     */
    private static m_2 longRef(long value) {
        m_2 ref = new m_2(0);
        ref.a = value;
        return ref;
    }

    private static l_2 intRef(int value) {
        l_2 ref = new l_2(0);
        ref.a = value;
        return ref;
    }

    @Override
    public final Object invoke() {
        File file = this.outputFile;
        boolean normalStop = this.normalStop;
        m_2 feedStats = this.feedStats;
        l_2 frameStats = this.frameStats;
        boolean audioEnabled = this.audioEnabled;
        RecordSession recordSession = this.session;
        // Diagnostic logging only; a file that exists but lacks moov is logged a second time as
        // unplayable, and nothing here changes the outcome.
        if (file != null) {
            boolean exists = file.exists();
            boolean hasMoov = DirectVideoEncoder.Companion_2.hasMoov(file);
            Logger.d("CAM", "UvcEngine.finishRecording", "录制收尾 normal=" + normalStop + " file=" + file.getName() + " exists=" + exists + " size=" + file.length() + " moov=" + hasMoov + " fedDuration=" + feedStats.a + "ms fedFrames=" + frameStats.a + " audio=" + audioEnabled);
            if (exists && !hasMoov) {
                Logger.d("CAM", "UvcEngine.finishRecording", "MP4 缺少 moov（大小/时长正常但无法播放） file=" + file.getName() + " size=" + file.length() + " fedDuration=" + feedStats.a + "ms fedFrames=" + frameStats.a + " audio=" + audioEnabled);
            }
        }
        // hasMoov is evaluated again instead of reusing the logged value, so the decision reflects
        // the file at this moment; a null file goes straight to the failure branch.
        if (file != null && file.exists() && file.length() > 0 && DirectVideoEncoder.Companion_2.hasMoov(file)) {
            // With no session, a usable file is neither registered nor deleted, and the method
            // just returns.
            if (recordSession != null) {
                long fedMs = feedStats.a;
                int frames = frameStats.a;
                // getContext may return null once the fragment is detached; appContext then stays
                // null and the fallback branch below is taken.
                Context context = recordSession.fragment.getContext();
                Context appContext = null;
                if (context != null) {
                    appContext = context.getApplicationContext();
                }
                UsbCameraFragment usbCameraFragment = recordSession.fragment;
                if (usbCameraFragment.binding != null && appContext != null) {
                    // Cancels the pending detachRunnable and clears currentFilePath, which
                    // RecordingWorker kind 1 uses to derive photo paths while recording.
                    usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.detachRunnable);
                    recordSession.fragment.currentFilePath = null;
                    // Wall-clock seconds since recordStartTime, truncated: 1,999 ms gives 1 and
                    // fails the 2 s check, while 2,000 ms gives 2.
                    int elapsed = (int) ((System.currentTimeMillis() - recordSession.fragment.recordStartTime) / 1000);
                    // Keep only recordings of at least 2 s, 1.5 s of fed video, 20 frames and 10 KB
                    if (elapsed >= 2 && fedMs >= 1500 && frames >= 20 && file.exists() && file.length() >= 10000L) {
                        Context applicationContext = recordSession.fragment.requireContext().getApplicationContext();
                        // The tag index is tag_index from galneto_settings only when
                        // tag_switch_enabled (default true) is set, otherwise 0.
                        int tagIndex = applicationContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true) ? applicationContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0) : 0;
                        UsbCameraFragment fragment = recordSession.fragment;
                        Executor executor = fragment.backgroundExecutor;
                        String order = recordSession.orderNumber;
                        // Gallery insertion and the repository save run on backgroundExecutor via
                        // RecordingWorker kind 2, which then posts a StorageCheckTask to the main
                        // handler; this thread continues without waiting.
                        executor.execute(new RecordingWorker(recordSession, fragment, file, applicationContext, order, elapsed, tagIndex));
                        recordSession.fragment.customFileName = null;
                        // Checks moov again after handing off the file; the result is used only
                        // for the save log.
                        boolean hasMoov2 = DirectVideoEncoder.Companion_2.hasMoov(file);
                        String savedLog = "USB 视频保存完成 file=" + Logger.sanitize(file.getName()) + " order=" + Logger.sanitize(recordSession.orderNumber) + " elapsed=" + elapsed + "s size=" + file.length() + " moov=" + hasMoov2;
                        Logger.d("VIDEO", "UsbCameraFragment.usbSaved", savedLog);
                        if (!hasMoov2) {
                            Logger.d("VIDEO", "UsbCameraFragment.mp4Broken", "保存的视频缺少 moov（大小/时长正常但无法播放） file=" + Logger.sanitize(file.getName()) + " size=" + file.length() + " elapsed=" + elapsed + "s fed=" + fedMs + "ms frames=" + frames);
                        }
                        String savedMessage = "USB 视频保存完成 file=" + file.getName() + " order=" + recordSession.orderNumber + " elapsed=" + elapsed + 's';
                        p_2.u0(new b_2("file", file.getName()), new b_2("order", recordSession.orderNumber == null ? "" : recordSession.orderNumber), new b_2("elapsed", Integer.valueOf(elapsed)));
                        // Reports success to the fragment; the discard path below reports false
                        // instead.
                        recordSession.fragment.onRecordStopped(true);
                    } else {
                        String discardMessage = "录制太短或内容不足，丢弃 file=" + file.getName() + " elapsed=" + elapsed + "s fed=" + fedMs + "ms frames=" + frames + " size=" + file.length();
                        p_2.u0(new b_2("file", file.getName()), new b_2("elapsed", Integer.valueOf(elapsed)), new b_2("fedMs", Long.valueOf(fedMs)), new b_2("frames", Integer.valueOf(frames)), new b_2("size", Long.valueOf(file.length())));
                        // A file that fails the thresholds is deleted rather than kept.
                        if (file.exists()) {
                            file.delete();
                        }
                        recordSession.fragment.customFileName = null;
                        recordSession.fragment.onRecordStopped(false);
                    }
                } else {
                    // The view or the context is gone: finish the save without touching the UI
                    usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.detachRunnable);
                    recordSession.fragment.currentFilePath = null;
                    int elapsed = (int) ((System.currentTimeMillis() - recordSession.fragment.recordStartTime) / 1000);
                    if (elapsed >= 2 && fedMs >= 1500 && frames >= 20 && file.exists() && file.length() >= 10000L) {
                        // Without an application context nothing can be registered, so a file
                        // passing the thresholds is left on disk as is.
                        if (appContext != null) {
                            try {
                                // Unlike the normal path, this work runs on the current thread,
                                // and each step swallows its own errors, so the repository save
                                // still runs if the gallery insert fails.
                                GalleryUtils.addToGallery(file, appContext);
                            } catch (Throwable ignored) {
                            }
                            int tagIndex = appContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true) ? appContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0) : 0;
                            String order = recordSession.orderNumber;
                            try {
                                String absolutePath = file.getAbsolutePath();
                                ExpressRepository.saveMediaWithDefaults(appContext, absolutePath, order, "USB摄像头", true, elapsed, tagIndex, 128);
                            } catch (Throwable ignored) {
                            }
                            String savedMessage = "USB 视频保存完成(退出后兜底) file=" + file.getName() + " order=" + recordSession.orderNumber + " elapsed=" + elapsed + 's';
                            p_2.u0(new b_2("file", file.getName()), new b_2("order", recordSession.orderNumber == null ? "" : recordSession.orderNumber), new b_2("elapsed", Integer.valueOf(elapsed)));
                            UsbCameraFragment fragment = recordSession.fragment;
                            // The storage check here uses mode 0 on the executor, while
                            // RecordingWorker posts mode 2 to the main handler.
                            fragment.backgroundExecutor.execute(new StorageCheckTask(fragment, appContext, 0));
                        }
                    } else {
                        String discardMessage = "录制太短或内容不足(退出后兜底)，丢弃 file=" + file.getName() + " elapsed=" + elapsed + "s fed=" + fedMs + "ms frames=" + frames;
                        p_2.u0(new b_2("file", file.getName()), new b_2("elapsed", Integer.valueOf(elapsed)), new b_2("fedMs", Long.valueOf(fedMs)), new b_2("frames", Integer.valueOf(frames)));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    recordSession.fragment.customFileName = null;
                    // Only the isRecording flag is cleared; onRecordStopped is not called on this
                    // path.
                    recordSession.fragment.isRecording.set(false);
                }
            }
        } else {
            // Only an empty file is deleted; a non-empty file without moov stays on disk while the
            // session is told the recording failed.
            if (file != null && file.exists() && file.length() == 0) {
                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }
            // The logged size is -1 when there is no file.
            Logger.d("CAM", "UvcEngine.finishRecording", "录制产物不可用，按失败处理 file=" + (file != null ? file.getName() : null) + " size=" + (file != null ? file.length() : -1L) + " audio=" + audioEnabled);
            if (recordSession != null) {
                recordSession.onRecordFailed("record finalize failed");
            }
        }
        // Every branch returns g_2.c.
        return g_2.c;
    }
}
