// Stand-in for com.serenegiant.encoder.MediaAudioEncoder of the USB camera library (UVCAndroid),
// not served here. The real one records the microphone into an AAC track; the stand-in records no
// sound: it takes part in the muxer's start/stop count like an audio encoder, so the video track
// is written and the file closed as with audio, but it adds no track.
package com.serenegiant.encoder;

public class MediaAudioEncoder extends MediaEncoder {

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected void prepare() {
        mListener.onPrepared(this);
    }

    @Override
    protected void startRecording() {
        super.startRecording();
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        if (muxer != null) {
            mMuxerStarted = true;
            muxer.start();
        }
    }

    @Override
    protected void stopRecording() {
        if (!mIsCapturing) {
            return;
        }
        super.stopRecording();
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        if (muxer != null && mMuxerStarted) {
            mMuxerStarted = false;
            muxer.stop();
        }
        mListener.onStopped(this);
    }
}
