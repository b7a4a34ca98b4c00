// Stand-in for com.serenegiant.encoder.MediaMuxerWrapper of the USB camera library (UVCAndroid),
// not served here. Same shape: encoders register in their constructors, the muxer starts when all
// of them have started and stops when all have stopped. Robolectric's MediaMuxer only dumps the
// raw samples, so the file is written by Mp4Writer instead: an MP4 with one H.264 video track.
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {
    private final Uri mOutputUri;
    private final Mp4Writer mWriter;
    private int mEncoderCount;
    private int mStartedCount;
    private boolean mIsStarted;
    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;

    /** Creates the output file at once, as MediaMuxer does; only file:// Uris are taken. */
    public MediaMuxerWrapper(Uri outputUri) throws IOException {
        String path = outputUri.getPath();
        if (!"file".equals(outputUri.getScheme()) || path == null) {
            throw new IllegalArgumentException("file Uri expected: " + outputUri);
        }
        mOutputUri = outputUri;
        mWriter = new Mp4Writer(new File(path));
    }

    public Uri getOutputUri() {
        return mOutputUri;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) {
            mVideoEncoder.prepare();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.startRecording();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
        }
        mVideoEncoder = null;
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
        }
        mAudioEncoder = null;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoBufferEncoder) {
            if (mVideoEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) {
                throw new IllegalArgumentException("Audio encoder already added.");
            }
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /** Called by each encoder once it is ready to write; true once all have called it. */
    synchronized boolean start() {
        mStartedCount++;
        if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
            try {
                mWriter.start();
            } catch (IOException e) {
                throw new IllegalStateException("muxer start failed", e);
            }
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /** Called by each encoder when it ends; the last one closes the file (moov written if started). */
    synchronized void stop() {
        mStartedCount--;
        if (mEncoderCount > 0 && mStartedCount <= 0) {
            mIsStarted = false;
            try {
                mWriter.finish();
            } catch (IOException e) {
                throw new IllegalStateException("muxer stop failed", e);
            }
        }
    }

    synchronized int addTrack(MediaFormat format) {
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        return mWriter.addTrack(format);
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mStartedCount > 0 && mIsStarted) {
            try {
                mWriter.writeSample(trackIndex, byteBuf, bufferInfo);
            } catch (IOException e) {
                throw new IllegalStateException("writeSampleData failed", e);
            }
        }
    }
}
