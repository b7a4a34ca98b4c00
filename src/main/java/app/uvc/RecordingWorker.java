/*
 * Background Runnable with three jobs, selected by the constructor used: each constructor sets
 * kind and stores its arguments in shared untyped fields that run casts back. Kind 0 waits for the
 * engine's previous encoder to clear, then tries candidate recording sizes until one starts a
 * DirectVideoEncoder with a MediaMuxerWrapper, and reports the outcome to the main thread. Kind 1
 * compresses an NV21 frame to a JPEG photo, tags its orientation and registers it in the gallery
 * and ExpressRepository. Kind 2 registers a finished video the same way and posts a storage check.
 */
package app.uvc;

import app.galneto.PhotoSaveLogTask;
import app.galneto.RecordSession;
import app.galneto.StorageCheckTask;
import app.galneto.UsbCameraFragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;

import app.camera.ErrorNotice;
import app.camera.util.CameraUiUtils;
import app.crash.Logger;
import app.express.ExpressRepository;

import com.serenegiant.encoder.DirectVideoEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import logging.LogHolder;
import media.GalleryUtils;

import D.j_2;
import kotlin.Pair;

public final class RecordingWorker implements Runnable {
    /**
     * Set to 0 to start recording, 1 to save a photo and 2 to register a video; run treats any
     * value other than 0 and 1 as 2.
     */
    public final int kind;
    /**
     * Field roles depend on kind. Owner is the UvcEngine for kind 0 and the UsbCameraFragment
     * otherwise. Payload, data and extra hold sizes, file and session for kind 0; order, frame and
     * remark for kind 1; and context, file and order for kind 2.
     */
    public final Object owner;
    public final Object payload;
    public final Serializable data;
    public final Object extra;
    /**
     * Holds preview width for kind 0, frame width for kind 1 and elapsed seconds for kind 2;
     * secondValue pairs with it as preview height, frame height or tag index.
     */
    public final int firstValue;
    public final int secondValue;

    public RecordingWorker(UvcEngine uvcEngine, ArrayList sizes, int previewWidth, int previewHeight, File file, RecordSession recordSession) {
        this.kind = 0;
        this.owner = uvcEngine;
        this.payload = sizes;
        this.firstValue = previewWidth;
        this.secondValue = previewHeight;
        this.data = file;
        this.extra = recordSession;
    }

    public RecordingWorker(UsbCameraFragment usbCameraFragment, String order, byte[] nv21, int width, int height, String remark) {
        this.kind = 1;
        this.owner = usbCameraFragment;
        this.payload = order;
        this.data = nv21;
        this.firstValue = width;
        this.secondValue = height;
        this.extra = remark;
    }

    /**
     * The session argument is not stored; only the fragment, file, context, order, elapsed seconds
     * and tag index are kept.
     */
    public RecordingWorker(RecordSession recordSession, UsbCameraFragment usbCameraFragment, File file, Context context, String order, int elapsed, int tagIndex) {
        this.kind = 2;
        this.owner = usbCameraFragment;
        this.data = file;
        this.payload = context;
        this.extra = order;
        this.firstValue = elapsed;
        this.secondValue = tagIndex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                File file = (File) this.data;
                Context context = (Context) this.payload;
                String order = (String) this.extra;
                int elapsed = this.firstValue;
                int tagIndex = this.secondValue;
                try {
                    // Each step has its own guard, so a failed gallery insert still lets the
                    // repository save run, and neither failure stops the storage check.
                    if (file.exists()) {
                        GalleryUtils.addToGallery(file, context);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    String absolutePath = file.getAbsolutePath();
                    ExpressRepository.saveMediaWithDefaults(context, absolutePath, order, "USB摄像头", true, elapsed, tagIndex, 128);
                } catch (Throwable ignored) {
                }
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) this.owner;
                // The storage check is posted to the main handler with mode 2.
                usbCameraFragment.mainHandler.post(new StorageCheckTask(usbCameraFragment, context, 2));
                return;
            }
            UsbCameraFragment usbCameraFragment2 = (UsbCameraFragment) this.owner;
            String order = (String) this.payload;
            byte[] nv21 = (byte[]) this.data;
            int width = this.firstValue;
            int height = this.secondValue;
            String remark = (String) this.extra;
            try {
                String path;
                // While a recording with a current file is active, the photo path is derived from
                // that video's path; otherwise it is built from the order when one is given, or
                // generated.
                if (!usbCameraFragment2.isRecording.get() || usbCameraFragment2.currentFilePath == null) {
                    if (order != null) {
                        Context requireContext = usbCameraFragment2.requireContext();
                        path = CameraUiUtils.createNamedPhotoPath(requireContext, order);
                    } else {
                        Context requireContext2 = usbCameraFragment2.requireContext();
                        path = CameraUiUtils.createPhotoFilePath(requireContext2);
                    }
                } else {
                    path = CameraUiUtils.photoPathForVideo(usbCameraFragment2.currentFilePath);
                }
                long start = System.currentTimeMillis();
                // Format 17 is ImageFormat.NV21; the array must hold width*height*3/2 bytes, for
                // example 1,382,400 for 1280x720.
                YuvImage yuvImage = new YuvImage(nv21, 17, width, height, null);
                File photoFile = new File(path);
                FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                try {
                    // Compresses the whole frame at JPEG quality 85; the stream is closed even if
                    // compression throws, and the exception then reaches the outer catch.
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 85, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
                // compressMs covers only the JPEG write; totalMs below also includes the EXIF,
                // gallery and repository work.
                long compressMs = System.currentTimeMillis() - start;
                int rotation = 0;
                // Rotation can only be 0 or 90 here, so the nested mapping writes EXIF orientation
                // 6 outside fullscreen and writes no tag in fullscreen.
                if (!usbCameraFragment2.fullscreen) {
                    rotation = 90;
                }
                if (rotation != 0) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation != 90 ? rotation != 180 ? rotation != 270 ? 1 : 8 : 3 : 6));
                        exifInterface.saveAttributes();
                    } catch (Throwable ignored) {
                    }
                }
                if (photoFile.exists()) {
                    Context requireContext3 = usbCameraFragment2.requireContext();
                    // Not wrapped in its own try: a gallery failure skips the repository save and
                    // is reported through ErrorNotice.
                    GalleryUtils.addToGallery(photoFile, requireContext3);
                }
                try {
                    Context requireContext4 = usbCameraFragment2.requireContext();
                    Context requireContext5 = usbCameraFragment2.requireContext();
                    // The tag index follows the same galneto_settings rule as for videos:
                    // tag_index when tag_switch_enabled is set, otherwise 0.
                    ExpressRepository.saveMedia(requireContext4, path, order, "内置相机", false, 0, requireContext5.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true) ? requireContext5.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0) : 0, remark);
                } catch (Throwable ignored) {
                }
                long totalMs = System.currentTimeMillis() - start;
                usbCameraFragment2.mainHandler.post(new PhotoSaveLogTask(usbCameraFragment2, compressMs, totalMs, photoFile));
            } catch (Throwable th) {
                // Any failure, including creating the output file, is posted to the main thread as
                // ErrorNotice(13, ...).
                usbCameraFragment2.mainHandler.post(new ErrorNotice(13, usbCameraFragment2, th));
            } finally {
                // autoConnectPaused is cleared on every outcome, success or failure.
                usbCameraFragment2.autoConnectPaused = false;
            }
        } else {
            UvcEngine uvcEngine = (UvcEngine) this.owner;
            ArrayList sizes = (ArrayList) this.payload;
            int previewWidth = this.firstValue;
            int previewHeight = this.secondValue;
            File outputFile = (File) this.data;
            RecordSession recordSession = (RecordSession) this.extra;
            long waitStart = System.currentTimeMillis();
            // Give the previous encoder up to 2 s to be released
            while (uvcEngine.videoEncoder != null && System.currentTimeMillis() - waitStart < 2000) {
                // Polls every 20 ms; an interrupt stops the wait early, and recording proceeds
                // with whatever encoder state remains.
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            long waited = System.currentTimeMillis() - waitStart;
            // Waits under 100 ms are not logged.
            if (waited >= 100) {
                Logger.d("CAM", "UvcEngine.startRecording", "等待上一次编码器释放 " + waited + "ms（低端机结收尾较慢）");
            }
            Throwable failure = null;
            boolean started = false;
            // Try the sizes in order; the first one the encoder supports is used
            for (Object item : sizes) {
                Pair size = (Pair) item;
                int recordWidth = ((Number) size.getFirst()).intValue();
                int recordHeight = ((Number) size.getSecond()).intValue();
                // The bitrate input is width*height*193/100 in long arithmetic, passed to j_2.e
                // with 1,500,000 and 8,000,000; for 1280x720 the input is 1,778,688.
                int bitRate = (int) j_2.e((long) recordWidth * recordHeight * 193L / 100L, 1500000L, 8000000L);
                if (!DirectVideoEncoder.Companion_2.probeSupported(recordWidth, recordHeight, bitRate)) {
                    StringBuilder sb = new StringBuilder("编码器不支持录制 ");
                    sb.append(recordWidth);
                    sb.append('x');
                    sb.append(recordHeight);
                    sb.append("（预览 ");
                    sb.append(previewWidth);
                    sb.append('x');
                    sb.append(previewHeight);
                    sb.append("），尝试下一档");
                    Logger.d("CAM", "UvcEngine.startRecording", sb.toString());
                    continue;
                }
                // Logged when the chosen size differs from the preview size.
                if (recordWidth != previewWidth || recordHeight != previewHeight) {
                    Logger.d("CAM", "UvcEngine.startRecording", "录制降档: 预览" + previewWidth + 'x' + previewHeight + " → 录制" + recordWidth + 'x' + recordHeight);
                }
                try {
                    Uri fromFile = Uri.fromFile(outputFile);
                    MediaMuxerWrapper muxer = new MediaMuxerWrapper(fromFile);
                    DirectVideoEncoder encoder = new DirectVideoEncoder(muxer, recordWidth, recordHeight, bitRate, uvcEngine.fallbackHandler);
                    // Apart from frameCount, the engine fields are assigned only after
                    // muxer.prepare and startRecording return, so a throw in either leaves the
                    // rest as they were before this attempt.
                    uvcEngine.frameCount = 1;
                    muxer.prepare();
                    muxer.startRecording();
                    uvcEngine.outputWidth = recordWidth;
                    uvcEngine.outputHeight = recordHeight;
                    uvcEngine.muxer = muxer;
                    uvcEngine.videoEncoder = encoder;
                    uvcEngine.audioEncoder = null;
                    // defaultEnabled records whether this encoder asks for NV21 input.
                    uvcEngine.defaultEnabled = encoder.needNv21Input();
                    // One YUV 4:2:0 frame at the record size; 1280x720 gives 1,382,400 bytes for
                    // the direct buffer.
                    int bufferSize = ((recordWidth * recordHeight) * 3) / 2;
                    uvcEngine.frameByteBuffer = ByteBuffer.allocateDirect(bufferSize);
                    // A separate frame array is allocated only when the record size differs from
                    // the preview; equal sizes leave frameBuffer null.
                    uvcEngine.frameBuffer = (recordWidth == previewWidth && recordHeight == previewHeight) ? null : new byte[bufferSize];
                    uvcEngine.recordStartTime = 0L;
                    uvcEngine.lastFrameTime = 0L;
                    uvcEngine.fedFrameCount = 0;
                    // recording is set last, after the encoder, buffers and counters are in place.
                    uvcEngine.recording = true;
                    String startedMessage = "record started: " + outputFile.getName() + ' ' + recordWidth + 'x' + recordHeight + " (preview " + previewWidth + 'x' + previewHeight + ") audio=false";
                    Logger.d("CAM", "UvcEngine.startRecording", "录制开始 " + recordWidth + 'x' + recordHeight + "（预览 " + previewWidth + 'x' + previewHeight + "）audio=false file=" + outputFile.getName());
                    started = true;
                    // Success is reported to the main thread through DeferredAction, and the loop
                    // ends without trying further sizes.
                    uvcEngine.runOnMainThread(new DeferredAction(recordSession, 0));
                    failure = null;
                    break;
                } catch (Throwable th) {
                    failure = th;
                }
                // Reached only after an exception, since success breaks out above; a failure at a
                // supported size also ends the loop instead of trying the next size.
                String stackTrace = LogHolder.describe(failure);
                StringBuilder sb2 = new StringBuilder("录制启动失败 ");
                sb2.append(recordWidth);
                sb2.append('x');
                sb2.append(recordHeight);
                sb2.append(" (preview ");
                sb2.append(previewWidth);
                sb2.append('x');
                sb2.append(previewHeight);
                sb2.append(") audio=false: ");
                sb2.append(stackTrace);
                Logger.d("CAM", "UvcEngine.startRecording", sb2.toString());
                try {
                    // Stops whatever muxer the engine currently holds, ignoring errors, before
                    // resetState runs.
                    MediaMuxerWrapper currentMuxer = uvcEngine.muxer;
                    if (currentMuxer != null) {
                        currentMuxer.stopRecording();
                    }
                } catch (Throwable ignored) {
                }
                uvcEngine.resetState();
                break;
            }
            // Covers an empty size list, every size unsupported, or a start failure; failure stays
            // null in the first two cases, and resetState runs again even if the catch already
            // called it.
            if (!started) {
                uvcEngine.resetState();
                // Only a zero-length leftover file is deleted.
                if (outputFile.exists() && outputFile.length() == 0) {
                    try {
                        outputFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
                // The failure, possibly null, is delivered to the main thread through
                // DeferredCallback together with the session.
                uvcEngine.runOnMainThread(new DeferredCallback(0, recordSession, failure));
            }
        }
    }
}
