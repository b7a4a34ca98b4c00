/*
 * Runs one image-analysis frame on an executor and hands the result to a completer. The frame is
 * re-wrapped with fresh metadata (tags, timestamp, rotation, sensor matrix) and an optional crop
 * rect. The wrapped image then goes to the fragment behind the dispatcher's FrameAnalyzer: it
 * updates frame counters, copies NV21 data into the recorder and into the capture buffer when each
 * is active, and runs barcode scanning in BUILTIN mode. Conversion buffers, counters and the
 * last-frame fields live on the fragment and are reused from one frame to the next.
 */
package app.imageanalysis;

import app.camera.CallbackDispatcher;
import app.camera.util.CameraUiUtils;

import app.errors.UnknownCameraTypeException;
import app.analytics.Analytics;
import kotlin.collections.ArraysKt;
import app.collections.CollectionUtils;
import app.crash.Logger;
import app.common.LogField;
import app.media.BuiltInFrameRecorder;
import app.media.WatermarkRenderer;
import app.scan.BarcodeScanProcessor;
import app.server.FrameCaptureBuffer;
import app.uvc.ValueFormatter;
import app.recording.FrameAnalyzer;
import app.galneto.ConnectionMode;
import app.galneto.UsbCameraFragment;
import app.completer.Completer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageAnalysisAbstractAnalyzer;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.SettableImageProxy;
import androidx.camera.core.impl.TagBundle;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnalysisFrameTask implements Runnable {
    public final ImageAnalysisAbstractAnalyzer analyzer;
    /**
     * Supplies only the tag bundle and timestamp; the pixels come from rotationInfo.
     */
    public final ImageProxy frameOwner;
    public final Matrix sensorMatrix;
    /**
     * The image that is actually wrapped, read and finally closed by run().
     */
    public final ImageProxy rotationInfo;
    public final Rect cropRect;
    /**
     * Its callback must be a FrameAnalyzer whose fragment and scanProcessor are a
     * UsbCameraFragment and a BarcodeScanProcessor; any other type throws ClassCastException from
     * run().
     */
    public final CallbackDispatcher imageProxyInfo;
    public final Completer completer;

    public AnalysisFrameTask(ImageAnalysisAbstractAnalyzer analyzer, ImageProxy frameOwner, Matrix sensorMatrix, ImageProxy rotationInfo, Rect cropRect, CallbackDispatcher imageProxyInfo, Completer completer) {
        this.analyzer = analyzer;
        this.frameOwner = frameOwner;
        this.sensorMatrix = sensorMatrix;
        this.rotationInfo = rotationInfo;
        this.cropRect = cropRect;
        this.imageProxyInfo = imageProxyInfo;
        this.completer = completer;
    }

    @Override
    public final void run() {
        // When the analyzer is detached, nothing is wrapped or closed here and the completer fails
        // instead.
        if (this.analyzer.attached) {
            TagBundle tags = this.frameOwner.getImageInfo().getTagBundle();
            long timestamp = this.frameOwner.getImageInfo().getTimestamp();
            int rotation;
            // flipRotation comes from the output-image-rotation option in ImageAnalysisUseCase;
            // when it is true, the metadata reports 0 degrees instead of relativeRotation.
            if (this.analyzer.flipRotation) {
                rotation = 0;
            } else {
                rotation = this.analyzer.relativeRotation;
            }

            ImageInfo imageInfo = ImmutableImageInfo.create(tags, timestamp, rotation, this.sensorMatrix);
            SettableImageProxy wrapper = new SettableImageProxy(this.rotationInfo, null, imageInfo);
            // With an empty rect, the wrapper's own crop rect is left unchanged.
            if (!this.cropRect.isEmpty()) {
                wrapper.setCropRect(this.cropRect);
            }

            FrameAnalyzer task = (FrameAnalyzer) this.imageProxyInfo.callback;
            UsbCameraFragment fragment = (UsbCameraFragment) task.fragment;
            BarcodeScanProcessor barcodeProcessor = (BarcodeScanProcessor) task.scanProcessor;

            fragment.frameCount++;
            // 前 5 帧以及之后每 50 帧记录一次
            if (fragment.frameCount <= 5 || fragment.frameCount % 50 == 0) {
                String msg = "frame#" + fragment.frameCount + " w=" + wrapper.getWidth() + " h=" + wrapper.getHeight()
                        + " rot=" + wrapper.getImageInfo().getRotationDegrees();
                Analytics.of(
                        new LogField("count", fragment.frameCount),
                        new LogField("width", wrapper.getWidth()),
                        new LogField("height", wrapper.getHeight())
                );
                File logFile = Logger.LOG_FILE;
            }

            // Set before any conversion, so it advances even when a later step throws.
            fragment.lastFrameTime = System.currentTimeMillis();

            // The finally block closes the wrapper on every path, but an exception from the
            // recording or capture step still leaves run() before completer.set.
            try {
                // This may be null, so every later branch checks image first.
                Image image = wrapper.getImage();

                BuiltInFrameRecorder frameCapture = fragment.frameCapture;
                boolean canRecord;
                if (image != null && frameCapture != null) {
                    canRecord = true;
                } else {
                    canRecord = false;
                }

                if (canRecord && frameCapture.recording.get() && !fragment.analysisPaused) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // NV21 所需大小，缓冲区不足时重新分配
                    int necessarySize = width * height * 3 / 2;
                    // The buffer only grows; a longer buffer from an earlier frame is kept, so the
                    // array can be larger than the frame data.
                    byte[] yuvForRecording = fragment.recordFrameBuffer;
                    if (yuvForRecording != null) {
                        if (yuvForRecording.length < necessarySize) {
                            yuvForRecording = null;
                        }

                        if (yuvForRecording == null) {
                            yuvForRecording = new byte[necessarySize];
                            fragment.recordFrameBuffer = yuvForRecording;
                        }
                    } else {
                        yuvForRecording = new byte[necessarySize];
                        fragment.recordFrameBuffer = yuvForRecording;
                    }

                    AtomicBoolean rendererState = WatermarkRenderer.running;
                    // A frame counts as filled only when the converter returns the same array it
                    // was given; any other result skips onFrame.
                    boolean filled = CameraUiUtils.yuv420ToNv21(image, yuvForRecording) == yuvForRecording;
                    if (filled) {
                        // The recorder gets a fixed rotation (0 or 90) that does not depend on the
                        // wrapper's rotation metadata.
                        frameCapture.onFrame(yuvForRecording, width, height, fragment.rotationDisabled ? 0 : 90);
                    }
                }

                if (image != null) {
                    FrameCaptureBuffer captureBuffer = FrameCaptureBuffer.INSTANCE;

                    // 有排队的帧捕获请求时复制当前帧
                    if (FrameCaptureBuffer.pendingRequests.get() > 0 && !fragment.analysisPaused) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int necessarySize = width * height * 3 / 2;
                        // A separate buffer from recordFrameBuffer, so recording and capture in
                        // the same frame never write into one array.
                        byte[] yuvForCapture = fragment.captureFrameBuffer;
                        if (yuvForCapture != null) {
                            if (yuvForCapture.length < necessarySize) {
                                yuvForCapture = null;
                            }

                            if (yuvForCapture == null) {
                                yuvForCapture = new byte[necessarySize];
                                fragment.captureFrameBuffer = yuvForCapture;
                            }
                        } else {
                            yuvForCapture = new byte[necessarySize];
                            fragment.captureFrameBuffer = yuvForCapture;
                        }

                        AtomicBoolean rendererState = WatermarkRenderer.running;
                        boolean filled = CameraUiUtils.yuv420ToNv21(image, yuvForCapture) == yuvForCapture;

                        if (filled) {
                            // Unlike recording, a capture carries the wrapper's rotation metadata.
                            captureBuffer.offer(yuvForCapture, width, height, wrapper.getImageInfo().getRotationDegrees());
                        }
                    }
                }

                // The conditions are checked in order: shouldScan gets the current time only after
                // the mode check, and shouldSkipScan is asked only after shouldScan passes.
                if (image != null
                        && fragment.cameraMode == ConnectionMode.BUILTIN
                        && barcodeProcessor.shouldScan(System.currentTimeMillis())
                        && !fragment.shouldSkipScan()) {
                    try {
                        if (fragment.planeLogCount < 1) {
                            ++fragment.planeLogCount;
                            Image.Plane[] planes = image.getPlanes();
                            String msg = "w=" + image.getWidth() + " h=" + image.getHeight()
                                    + " Y(rs=" + planes[0].getRowStride()
                                    + ",ps=" + planes[0].getPixelStride()
                                    + ",cap=" + planes[0].getBuffer().capacity()
                                    + ",lim=" + planes[0].getBuffer().limit() + ")"
                                    + " U(rs=" + planes[1].getRowStride()
                                    + ",ps=" + planes[1].getPixelStride()
                                    + ",cap=" + planes[1].getBuffer().capacity()
                                    + ",lim=" + planes[1].getBuffer().limit() + ")"
                                    + " V(rs=" + planes[2].getRowStride()
                                    + ",ps=" + planes[2].getPixelStride()
                                    + ",cap=" + planes[2].getBuffer().capacity()
                                    + ",lim=" + planes[2].getBuffer().limit() + ")";
                            File logFile = Logger.LOG_FILE;
                        }

                        long startTime = System.currentTimeMillis();

                        // 获取这一帧的 YUV 数据并转换为 NV21
                        byte[] frameData;
                        // While paused, frameData stays null, so nv21Buffer, lastFrame and process
                        // are left alone, but lastFrameWidth and lastFrameHeight still take this
                        // image's size.
                        if (fragment.analysisPaused) {
                            frameData = null;
                        } else {
                            // nv21Buffer is passed in for reuse, and the returned array is stored
                            // back so the next frame reuses it.
                            frameData = CameraUiUtils.yuv420ToNv21(image, fragment.nv21Buffer);
                        }

                        if (frameData != null) {
                            fragment.nv21Buffer = frameData;
                        }

                        // This times only the NV21 conversion and is passed to process as its last
                        // argument.
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (frameData != null) {
                            fragment.lastFrame = frameData;
                        }

                        fragment.lastFrameWidth = image.getWidth();
                        fragment.lastFrameHeight = image.getHeight();

                        // requireContext throws when the fragment has no context; the catch below
                        // absorbs that like any other failure.
                        Context context = fragment.requireContext();
                        // Both settings are read again on every scanned frame, so changes take
                        // effect on the next one; the defaults are true for show_scan_frame and
                        // false for scan_verify_enabled.
                        boolean showScanFrame = context.getApplicationContext()
                                .getSharedPreferences("galneto_settings", 0)
                                .getBoolean("show_scan_frame", true);
                        Context context1 = fragment.requireContext();
                        barcodeProcessor.twoStepVerify = context1.getApplicationContext()
                                .getSharedPreferences("galneto_settings", 0)
                                .getBoolean("scan_verify_enabled", false);
                        if (frameData != null) {
                            int width = image.getWidth();
                            int height = image.getHeight();
                            int rotationDegrees = wrapper.getImageInfo().getRotationDegrees();
                            Rect scanRect;
                            // When the scan frame is hidden, process gets a null rect and true as
                            // its sixth argument.
                            if (showScanFrame) {
                                scanRect = fragment.getScanRect(wrapper.getWidth(), wrapper.getHeight(), wrapper.getImageInfo().getRotationDegrees());
                            } else {
                                scanRect = null;
                            }

                            // The width and height are the unrotated image size; rotationDegrees
                            // is passed separately for orientation.
                            barcodeProcessor.process(frameData, width, height, rotationDegrees, scanRect, !showScanFrame, "BUILTIN", elapsed);
                        }
                    } catch (Exception e) {
                        // errorCount grows on every failure, and the exception is absorbed, so the
                        // wrapper still closes and the completer still succeeds.
                        int errorCount = fragment.errorCount + 1;
                        fragment.errorCount = errorCount;
                        if (errorCount <= 5) {
                            String msg = "分析帧异常#" + errorCount + ": " + e.getClass().getName() + ": " + e.getMessage()
                                    + " | " + CollectionUtils.joinToString((Iterable) ArraysKt.take(e.getStackTrace(), 4), "|", new ValueFormatter(6), 30);
                            File logFile = Logger.LOG_FILE;
                        }
                    }
                }
            } finally {
                // Closing the SettableImageProxy also closes the wrapped rotationInfo image.
                wrapper.close();
            }

            // The completer is resolved with null only after an attached run ends without an
            // escaping exception.
            this.completer.set(null);
            return;
        }

        this.completer.setException(new UnknownCameraTypeException("ImageAnalysis is detached"));
    }
}
