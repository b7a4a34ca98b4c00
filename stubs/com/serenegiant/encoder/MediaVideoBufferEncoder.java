// Stand-in for com.serenegiant.encoder.MediaVideoBufferEncoder of the USB camera library
// (UVCAndroid), not served here: the base of a video encoder fed with frame buffers. The tree's
// DirectVideoEncoder extends it and brings its own codec and size, so the stand-in holds only the
// colour format.
package com.serenegiant.encoder;

public abstract class MediaVideoBufferEncoder extends MediaEncoder {
    /** MediaCodecInfo.CodecCapabilities colour format; 0 until chosen. */
    protected int mColorFormat;

    public MediaVideoBufferEncoder(MediaMuxerWrapper muxer, int width, int height, MediaEncoderListener listener) {
        super(muxer, listener);
    }
}
