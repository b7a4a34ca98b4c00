/*
 * Collects encoder stop callbacks for one BuiltInFrameRecorder: each stopped encoder is added to
 * the recorder's listeners collection, and once it holds at least rotationHint entries, finish()
 * is called on the recorder.
 */
package app.media;

import com.serenegiant.encoder.MediaEncoder;

import text.ErrorLogger;

import logging.LogHolder;

/**
 * 各エンコーダの停止を集約するリスナー。停止したエンコーダ数が規定数に達したら
 * recorder.finish() を呼ぶ。
 */
public final class EncoderStateListener implements MediaEncoder.MediaEncoderListener {
    public EncoderStateListener(BuiltInFrameRecorder recorder) {
        this.recorder = recorder;
    }

    public final BuiltInFrameRecorder recorder;

    @Override
    public void onPrepared(MediaEncoder encoder) {
        ErrorLogger errorLogger = LogHolder.logger;
        // デバッグ用メッセージ（出力はされない）
        String msg = "encoder onPrepared: " + encoder.getClass().getSimpleName();
    }

    @Override
    public void onStopped(MediaEncoder mediaEncoder) {
        recorder.listeners.add(mediaEncoder);
        ErrorLogger errorLogger = LogHolder.logger;
        // デバッグ用メッセージ（出力はされない）
        String msg = "encoder onStopped: " + mediaEncoder.getClass().getSimpleName()
                + " (" + recorder.listeners.size() + "/" + recorder.rotationHint + ")";
        // The test is >= rather than ==, so any stop reported after the threshold calls finish()
        // again.
        if (recorder.listeners.size() >= recorder.rotationHint) {
            recorder.finish();
        }
    }
}
