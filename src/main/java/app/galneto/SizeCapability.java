/*
 * Pairs an encoder's maximum width and height with its VideoCapabilities, which CameraStateTask
 * reads when checking a requested preview size.
 */
package app.galneto;

import android.media.MediaCodecInfo;

/**
 * 编码器支持的最大尺寸及其 VideoCapabilities。
 */
public final class SizeCapability {
    public final int width;
    public final int height;
    public final MediaCodecInfo.VideoCapabilities videoCapabilities;

    public SizeCapability(int w, int h, MediaCodecInfo.VideoCapabilities caps) {
        this.width = w;
        this.height = h;
        this.videoCapabilities = caps;
    }
}
