/*
 * Holds one recording's watermark and mirror settings and passes each NV21 frame to its own
 * WatermarkRenderer, so frames of different recordings never share a renderer.
 */
package app.galneto;

import app.media.WatermarkRenderer;

/**
 * The per-frame hook of a USB recording (UvcEngine.session; UsbCameraFragment.startUsbRecording
 * builds it with watermarkEnabled, fragment, order and mirror). UvcFrameCallback applies it to
 * each record-size NV21 frame before it is encoded: the timestamp watermark (with the order as its
 * first part) when video_watermark is on, and the mirror flag as WatermarkRenderer takes it.
 */
public class RecordingOptions {
    public final boolean watermarkEnabled;
    public final UsbCameraFragment fragment;
    public final String text;
    public final boolean mirror;
    /** Used on the preview thread only. */
    public final WatermarkRenderer renderer = new WatermarkRenderer();

    public RecordingOptions(boolean watermarkEnabled, UsbCameraFragment fragment, String text, boolean mirror) {
        this.watermarkEnabled = watermarkEnabled;
        this.fragment = fragment;
        this.text = text;
        this.mirror = mirror;
    }

    public void apply(byte[] nv21, int width, int height) {
        // The watermark branch takes precedence and passes mirror on to drawWatermark. rotateFrame
        // runs only when mirroring is wanted without a watermark, and with neither option set,
        // apply does nothing.
        if (watermarkEnabled) {
            // Flag 0x20: stamp the wall-clock time.
            WatermarkRenderer.drawWatermark(renderer, nv21, width, height, text, mirror, 0L, 32);
        } else if (mirror) {
            renderer.rotateFrame(nv21, width, height);
        }
    }
}
