package app.camera2;

import functions.ResultConsumer;

import video.RecordSettings;
import video.CaptureError;
import video.CaptureStarted;
import video.CaptureEvent;

import processing.SurfaceOutput;
import processing.SurfaceProcessor;
import processing.GlRenderer;

import effects.EffectProcessor;

import checks.ThreadChecks;

import app.imageanalysis.CloseUtils;
import imaging.SurfaceOutputEvent;

import logging.LogHolder;

import text.ErrorLogger;

import app.camera.ErrorNotice;

import app.galneto.FileToastTask;
import tasks.StartUiTask;

import encoder.EncoderException;

import async.Completion;

import app.express.ExpressRepository;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * A single consumer whose type selects the action; target and extra carry per-type objects, and
 * the casts in accept give the classes each type requires.
 */
public final class ActionCallback implements ResultConsumer {
    public final Object extra;
    public final Object target;
    // Selects which callback this instance performs.
    public final int type;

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
            // Type 0 ignores the result and releases the Surface before the SurfaceTexture it was
            // built on.
            case 0:
                ((Surface) targetValue).release();
                ((SurfaceTexture) extraValue).release();
                return;
            case 1:
                CaptureEvent captureEvent = (CaptureEvent) result;
                int flags = BuiltInCameraActivity.DEFAULT_FLAGS;
                // Only CaptureStarted and CaptureError events are handled; any other event does
                // nothing.
                boolean started = captureEvent instanceof CaptureStarted;
                BuiltInCameraActivity builtInCameraActivity = (BuiltInCameraActivity) targetValue;
                Handler handler = builtInCameraActivity.mainHandler;
                if (started) {
                    handler.post(new StartUiTask(builtInCameraActivity, 0));
                } else if (captureEvent instanceof CaptureError) {
                    // An error code of 0 counts as a normal finish, so the saved file is
                    // published.
                    boolean failed = ((CaptureError) captureEvent).errorCode != 0;
                    String path = (String) extraValue;
                    if (failed) {
                        ErrorLogger errorLogger = LogHolder.logger;
                        // On failure the notice goes to the main thread and any partial file at
                        // path is deleted.
                        handler.post(new ErrorNotice(8, builtInCameraActivity, captureEvent));
                        File failedFile = new File(path);
                        if (failedFile.exists()) {
                            file = failedFile;
                        }
                        if (file != null) {
                            file.delete();
                        }
                    } else {
                        File savedFile = new File(path);
                        if (savedFile.exists()) {
                            // Publish and record failures are swallowed so the toast and the UI
                            // reset below are still posted.
                            try {
                                CloseUtils.publishFile(savedFile, builtInCameraActivity);
                            } catch (Throwable ignored) {
                            }
                            // Whole seconds since recordStartTime, truncated: 61,900 ms gives 61.
                            int durationSeconds = (int) ((System.currentTimeMillis() - builtInCameraActivity.recordStartTime) / 1000);
                            try {
                                ExpressRepository.addRecord(builtInCameraActivity, path, null, "内置相机", true, durationSeconds, 0, 192);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Posted even when the file does not exist.
                        handler.post(new FileToastTask(builtInCameraActivity, savedFile, 0));
                    }
                    // Failure and success both end by posting StartUiTask with 1.
                    handler.post(new StartUiTask(builtInCameraActivity, 1));
                }
                return;
            case 2:
                SurfaceOutputEvent outputEvent = (SurfaceOutputEvent) result;
                SurfaceProcessor surfaceProcessor = (SurfaceProcessor) targetValue;
                // Throws NullPointerException before anything is closed if target is null.
                surfaceProcessor.getClass();
                SurfaceOutput surfaceOutput = (SurfaceOutput) extraValue;
                // The output is closed first; only a surface still in the map is unregistered, and
                // the renderer must be initialized and called on its GL thread.
                surfaceOutput.close();
                Surface surface = (Surface) surfaceProcessor.outputSurfaces.remove(surfaceOutput);
                if (surface != null) {
                    GlRenderer renderer = surfaceProcessor.glRenderer;
                    ThreadChecks.checkFlag((AtomicBoolean) renderer.initialized, true);
                    ThreadChecks.checkThread((Thread) renderer.glThread);
                    renderer.unregisterOutputSurface(surface, true);
                    return;
                }
                return;
            case 3:
                // Same as type 2, for an EffectProcessor.
                SurfaceOutputEvent effectOutputEvent = (SurfaceOutputEvent) result;
                EffectProcessor effectProcessor = (EffectProcessor) targetValue;
                effectProcessor.getClass();
                SurfaceOutput effectSurfaceOutput = (SurfaceOutput) extraValue;
                effectSurfaceOutput.close();
                Surface effectSurface = (Surface) effectProcessor.outputSurfaces.remove(effectSurfaceOutput);
                if (effectSurface != null) {
                    GlRenderer effectRenderer = effectProcessor.glRenderer;
                    ThreadChecks.checkFlag((AtomicBoolean) effectRenderer.initialized, true);
                    ThreadChecks.checkThread((Thread) effectRenderer.glThread);
                    effectRenderer.unregisterOutputSurface(effectSurface, true);
                    return;
                }
                return;
            default:
                Throwable error = (Throwable) result;
                RecordSettings recordSettings = (RecordSettings) targetValue;
                // Only the first error is acted on; once recordingError is set, later errors are
                // ignored.
                if (recordSettings.recordingError == null) {
                    if (error instanceof EncoderException) {
                        // EncoderException sets state 5, any other error sets state 6.
                        recordSettings.setState(5);
                    } else {
                        recordSettings.setState(6);
                    }
                    recordSettings.recordingError = error;
                    // The recording is finished before the completion in extra is set to null.
                    recordSettings.finishRecording();
                    ((Completion) extraValue).set(null);
                    return;
                }
                return;
        }
    }
}
