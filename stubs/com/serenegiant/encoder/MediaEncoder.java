// Stand-in for com.serenegiant.encoder.MediaEncoder of the USB camera library (UVCAndroid), not
// served here: the base of the encoders that write through a MediaMuxerWrapper. It holds the state
// the tree's DirectVideoEncoder uses and registers the encoder with its muxer; the subclass runs
// its own codec.
package com.serenegiant.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class MediaEncoder {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final WeakReference<MediaMuxerWrapper> mWeakMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    protected int mTrackIndex;
    protected boolean mMuxerStarted;
    protected volatile boolean mIsCapturing;
    protected volatile boolean mIsPaused;
    /** System.nanoTime() at the start of recording. */
    protected long mStartTime;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (muxer == null) {
            throw new NullPointerException("MediaMuxerWrapper is null");
        }
        if (listener == null) {
            throw new NullPointerException("MediaEncoderListener is null");
        }
        mWeakMuxer = new WeakReference<>(muxer);
        mListener = listener;
        muxer.addEncoder(this);
    }

    protected abstract void prepare() throws IOException;

    protected void startRecording() {
        mIsCapturing = true;
        mIsPaused = false;
        mStartTime = System.nanoTime();
    }

    protected void stopRecording() {
        mIsCapturing = false;
    }
}
