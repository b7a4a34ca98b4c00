/*
 * A Runnable acting on a UvcEngine according to kind. Kind 0 force-clears a leftover recording: it
 * tries to stop the muxer, swallows any error, then resets the engine state and logs. Kind 1 stops
 * the recording through the engine's internal path. Any other kind finishes the recording only if
 * none is already pending and an output file or options are set, marking it pending first.
 */
package app.uvc;

import app.crash.Logger;

import com.serenegiant.encoder.MediaMuxerWrapper;

public final class StaleRecordingAborter implements Runnable {
    public final int kind;
    public final UvcEngine engine;

    public StaleRecordingAborter(UvcEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                UvcEngine uvcEngine = this.engine;
                try {
                    MediaMuxerWrapper mediaMuxerWrapper = uvcEngine.muxer;
                    if (mediaMuxerWrapper != null) {
                        mediaMuxerWrapper.stopRecording();
                    }
                } catch (Throwable ignored) {
                }
                uvcEngine.resetState();
                Logger.d("CAM", "UvcEngine.abortStaleRecording", "已强制清理残留录制状态");
                return;
            case 1:
                this.engine.stopRecordingInternal();
                return;
            default:
                UvcEngine pendingEngine = this.engine;
                if (!pendingEngine.recordingPending && (pendingEngine.outputFile != null || pendingEngine.recordingOptions != null)) {
                    // Setting the flag before finishRecording(false) makes a second run of this
                    // task skip, because the guard above then fails.
                    pendingEngine.recordingPending = true;
                    pendingEngine.finishRecording(false);
                    return;
                }
                return;
        }
    }
}
