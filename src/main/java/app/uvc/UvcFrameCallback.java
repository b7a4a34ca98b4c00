package app.uvc;

import app.crash.Logger;
import app.galneto.RecordingOptions;
import app.galneto.UsbCameraCallback;

import com.serenegiant.encoder.DirectVideoEncoder;
import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;

/**
 * The engine's preview frame callback (engine.inputHandler), called on the library's preview
 * thread with one NV21 frame of frameWidth x frameHeight. Every frame goes to frameSink
 * (UsbCameraCallback.handleUsbFrame: health, scanning). While recording, a copy scaled to the
 * record size (outputWidth x outputHeight) gets the session's watermark/mirror, its chroma swapped
 * to NV12 when the encoder does not take NV21 (defaultEnabled false), and is fed to videoEncoder;
 * recordStartTime, lastFrameTime and fedFrameCount are kept under lock for finishRecording.
 */
public final class UvcFrameCallback implements IFrameCallback {
    public final UvcEngine engine;
    /** Record-size working copy when the record size equals the preview size. */
    private byte[] recordScratch;
    private boolean sinkFailureLogged;

    public UvcFrameCallback(UvcEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        UvcEngine engine = this.engine;
        int width = engine.frameWidth;
        int height = engine.frameHeight;
        int size = width * height * 3 / 2;
        if (width <= 0 || height <= 0 || frame == null || frame.remaining() < size) {
            return;
        }
        byte[] nv21 = engine.yuvBuffer;
        if (nv21 == null || nv21.length != size) {
            nv21 = new byte[size];
            engine.yuvBuffer = nv21;
        }
        frame.get(nv21, 0, size);

        UsbCameraCallback sink = engine.frameSink;
        if (sink != null) {
            // A failing sink (e.g. a fragment whose view is gone) must not stop the recording feed.
            try {
                sink.handleUsbFrame(nv21, width, height);
            } catch (Throwable t) {
                if (!sinkFailureLogged) {
                    sinkFailureLogged = true;
                    Logger.w("CAM", "UvcFrameCallback: frame sink failed", t);
                }
            }
        }

        DirectVideoEncoder encoder = engine.videoEncoder;
        if (!engine.recording || encoder == null) {
            return;
        }
        int recordWidth = engine.outputWidth > 0 ? engine.outputWidth : width;
        int recordHeight = engine.outputHeight > 0 ? engine.outputHeight : height;
        int recordSize = recordWidth * recordHeight * 3 / 2;
        byte[] out = engine.frameBuffer;
        if (out == null || out.length < recordSize) {
            out = recordScratch;
            if (out == null || out.length != recordSize) {
                out = new byte[recordSize];
                recordScratch = out;
            }
        }
        if (recordWidth == width && recordHeight == height) {
            System.arraycopy(nv21, 0, out, 0, size);
        } else {
            scaleNv21(nv21, width, height, out, recordWidth, recordHeight);
        }
        RecordingOptions hop = engine.session;
        if (hop != null) {
            hop.apply(out, recordWidth, recordHeight);
        }
        if (!engine.defaultEnabled) {
            swapChroma(out, recordWidth, recordHeight);
        }
        synchronized (engine.lock) {
            if (!engine.recording) {
                return;
            }
            long now = System.currentTimeMillis();
            if (engine.recordStartTime == 0L) {
                engine.recordStartTime = now;
            }
            engine.lastFrameTime = now;
            engine.fedFrameCount++;
        }
        if (recordSize == out.length) {
            encoder.feedFrame(out);
        } else {
            encoder.feedFrame(ByteBuffer.wrap(out, 0, recordSize));
        }
    }

    /** Nearest-neighbour scale of an NV21 frame; chroma moves as V,U pairs. */
    static void scaleNv21(byte[] src, int sw, int sh, byte[] dst, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int srcRow = (y * sh / dh) * sw;
            int dstRow = y * dw;
            for (int x = 0; x < dw; x++) {
                dst[dstRow + x] = src[srcRow + x * sw / dw];
            }
        }
        int srcUv = sw * sh;
        int dstUv = dw * dh;
        for (int y = 0; y < dh / 2; y++) {
            int srcRow = srcUv + (y * (sh / 2) / (dh / 2)) * sw;
            int dstRow = dstUv + y * dw;
            for (int x = 0; x < dw / 2; x++) {
                int s = srcRow + (x * (sw / 2) / (dw / 2)) * 2;
                dst[dstRow + x * 2] = src[s];
                dst[dstRow + x * 2 + 1] = src[s + 1];
            }
        }
    }

    /** NV21 (V,U) to NV12 (U,V) in place. */
    static void swapChroma(byte[] frame, int w, int h) {
        int end = w * h * 3 / 2;
        for (int i = w * h; i + 1 < end; i += 2) {
            byte v = frame[i];
            frame[i] = frame[i + 1];
            frame[i + 1] = v;
        }
    }
}
