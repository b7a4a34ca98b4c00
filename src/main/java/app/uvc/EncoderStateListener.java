package app.uvc;

import app.crash.Logger;

import com.serenegiant.encoder.DirectVideoEncoder;
import com.serenegiant.encoder.MediaEncoder;

import logging.LogHolder;

import text.ErrorLogger;

public final class EncoderStateListener implements MediaEncoder.MediaEncoderListener {

    public final UvcEngine owner;

    public EncoderStateListener(UvcEngine owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(final MediaEncoder encoder) {
        // The message is built but not written out.
        ErrorLogger logger = LogHolder.logger;
        String msg = "encoder onPrepared: " + encoder.getClass().getSimpleName();
    }

    @Override
    public void onStopped(final MediaEncoder encoder) {
        UvcEngine engine = this.owner;
        // Every stopped encoder is queued here; the recording only finishes once this count
        // reaches frameCount.
        engine.pendingCallbacks.add(encoder);
        // The message is built but not written out.
        ErrorLogger logger = LogHolder.logger;
        String msg = "encoder onStopped: " + encoder.getClass().getSimpleName() + " (" + engine.pendingCallbacks.size() + "/" + engine.frameCount + ")";
        Logger.d("ENC", "UvcEngine.encoderStopped", encoder.getClass().getSimpleName() + " stopped (" + engine.pendingCallbacks.size() + "/" + engine.frameCount + ")");
        if (engine.pendingCallbacks.size() < engine.frameCount) {
            // Not all encoders have stopped yet; only a DirectVideoEncoder schedules the delayed task.
            if (encoder instanceof DirectVideoEncoder) {
                // While other encoders are still running, the video encoder's stop posts this task
                // (argument 2) 300 ms later.
                engine.mainHandler.postDelayed(new StaleRecordingAborter(engine, 2),
                        300L);
            }
            return;
        }

        // Finishes at most once, and never when neither an output file nor recording options are
        // set.
        if (engine.recordingPending || (engine.outputFile == null && engine.recordingOptions == null)) return;
        // Set before finishing, so a later onStopped returns at the check above.
        engine.recordingPending = true;
        engine.finishRecording(true); // triggered from encoder completion callback
    }
}
