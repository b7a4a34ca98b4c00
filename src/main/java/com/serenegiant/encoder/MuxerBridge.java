/*
 * Static helpers that pass each call unchanged to a MediaMuxerWrapper and return its result. The
 * private constructor stops instantiation. Each helper dereferences its muxer argument directly,
 * so the argument must be non-null.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public final class MuxerBridge {

    private MuxerBridge() {}

    public static int addTrack(final MediaMuxerWrapper muxer, final MediaFormat format) {
        return muxer.addTrack(format);
    }

    public static void writeSampleData(final MediaMuxerWrapper muxer, final int trackIndex,
                                       final ByteBuffer buf, final MediaCodec.BufferInfo bufferInfo) {
        muxer.writeSampleData(trackIndex, buf, bufferInfo);
    }

    public static boolean isStarted(final MediaMuxerWrapper muxer) {
        return muxer.isStarted();
    }

    /**
     * Returns the wrapper's own start result unchanged.
     */
    public static boolean start(final MediaMuxerWrapper muxer) {
        return muxer.start();
    }

    public static void stop(final MediaMuxerWrapper muxer) {
        muxer.stop();
    }
}
