/*
 * Routes one result callback to one of two jobs picked by type, so the meaning of target and extra
 * depends on that code. Type 0 ignores the result and releases a Surface and its SurfaceTexture.
 * Type 1 treats the result as a CaptureEvent for BuiltInCameraActivity and posts all UI work to
 * the activity's main handler. A start event posts a record-UI update. An error event either
 * deletes the failed file or publishes and logs the saved one. Any other type value does nothing.
 */
package app.camera2;

import functions.ResultConsumer;

import video.CaptureError;
import video.CaptureStarted;
import video.CaptureEvent;

import app.imageanalysis.CloseUtils;

import logging.LogHolder;

import text.ErrorLogger;

import app.camera.ErrorNotice;

import app.galneto.FileToastTask;
import app.galneto.RecordUiUpdater;

import app.express.ExpressRepository;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import java.io.File;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

public final class ActionCallback implements ResultConsumer {
    public final Object extra;
    public final Object target;
    // Selects which callback this instance performs.
    public final int type;

    /**
     * For type 0, target must be the Surface and extra its SurfaceTexture; for type 1, target is
     * the activity and extra the output path string.
     */
    public ActionCallback(int type, Object target, Object extra) {
        this.type = type;
        this.target = target;
        this.extra = extra;
    }

    @Override // functions.ResultConsumer
    public final void accept(Object result) {
        File file = null;
        Object extraValue = this.extra;
        Object targetValue = this.target;
        switch (this.type) {
            case 0:
                ((Surface) targetValue).release();
                ((SurfaceTexture) extraValue).release();
                return;
            case 1:
                CaptureEvent captureEvent = (CaptureEvent) result;
                int flags = BuiltInCameraActivity.DEFAULT_FLAGS;
                // Events that are neither CaptureStarted nor CaptureError fall through and post
                // nothing.
                boolean started = captureEvent instanceof CaptureStarted;
                BuiltInCameraActivity builtInCameraActivity = (BuiltInCameraActivity) targetValue;
                Handler handler = builtInCameraActivity.mainHandler;
                if (started) {
                    handler.post(new RecordUiUpdater(builtInCameraActivity, 0));
                } else if (captureEvent instanceof CaptureError) {
                    // An errorCode of zero marks a normal end of recording, and any other code
                    // marks a failure.
                    boolean failed = ((CaptureError) captureEvent).errorCode != 0;
                    String path = (String) extraValue;
                    if (failed) {
                        ErrorLogger errorLogger = LogHolder.logger;
                        handler.post(new ErrorNotice(8, builtInCameraActivity, captureEvent));
                        File failedFile = new File(path);
                        // A missing file leaves file null, so the delete below is skipped.
                        if (failedFile.exists()) {
                            file = failedFile;
                        }
                        if (file != null) {
                            file.delete();
                        }
                    } else {
                        File savedFile = new File(path);
                        if (savedFile.exists()) {
                            // Failures while publishing or adding the record are swallowed, so the
                            // toast and the final UI update are still posted.
                            try {
                                CloseUtils.publishFile(savedFile, builtInCameraActivity);
                            } catch (Throwable ignored) {
                            }
                            // Elapsed time since recordStartTime is truncated to whole seconds;
                            // for example, 12,900 ms gives 12.
                            int durationSeconds = (int) ((System.currentTimeMillis() - builtInCameraActivity.recordStartTime) / 1000);
                            try {
                                ExpressRepository.addRecord(builtInCameraActivity, path, null, "内置相机", true, durationSeconds, 0, 192);
                            } catch (Throwable ignored) {
                            }
                        }
                        // The toast is posted even when the saved file does not exist.
                        handler.post(new FileToastTask(builtInCameraActivity, savedFile, 1));
                    }
                    // Failure and success both end by posting RecordUiUpdater with 1.
                    handler.post(new RecordUiUpdater(builtInCameraActivity, 1));
                }
                return;
        }
    }
}
