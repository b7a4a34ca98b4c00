/*
 * Drives one USB camera through CameraHelper and records from it. open stores the requested size
 * and fps, then selects the device, creating the helper lazily once a context is set and wiring
 * stateCallback into it. startRecording checks cameraOpened and frameWidth/frameHeight on the
 * calling thread, then runs a RecordingWorker on a single-thread executor. stopRecordingInternal
 * clears the recording flag and stops the muxer, and finishRecording snapshots the results, resets
 * state and reports on the main thread. State is shared between the main thread, that executor and
 * autofocus threads, hence the volatile fields and lock.
 */
package app.uvc;

import app.camera.CallbackDispatcher;
import app.camera.MainThreadTask;
import app.camera.TaggedHandler;
import app.galneto.RecordSession;
import app.galneto.RecordingOptions;
import app.galneto.UsbCameraCallback;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.encoder.DirectVideoEncoder;
import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.Size;
import com.serenegiant.utils.UVCUtils;
import com.serenegiant.uvccamera.SmartPhotoBridge;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.crash.Logger;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * UVC 相机引擎
 */
public final class UvcEngine {
    /**
     * Used by runOnMainThread to post work when it is called off the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded, so recording workers queued by startRecording run one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    /**
     * Requested frame rate, which stays at 30 until open passes another value.
     */
    public volatile int fps = 30;

    // — 相机 —
    public Context context;
    public volatile UsbDevice usbDevice;
    public volatile boolean cameraOpened;
    /**
     * Size of the frames the camera delivers. A value of 0 means unknown, and startRecording
     * refuses to start until both values are positive; release resets them to 0.
     */
    public volatile int frameWidth;
    public volatile int frameHeight;
    public CameraHelper cameraHelper;
    public TaggedHandler frameListener;

    // — fallback 开关 —
    /** fallback 后强制使用默认分辨率 */
    public volatile boolean forceDefaultSize;
    public boolean defaultEnabled = true;

    // — 预览 —
    public volatile UsbCameraCallback frameSink;
    /**
     * Cleared by removeSurface when that same Surface object is removed.
     */
    public Surface previewSurface;

    // — 录制 —
    public volatile boolean recording;
    public volatile boolean recordingPending;

    // — 设置/配置存储 —
    public volatile int width;
    /**
     * Size requested by the last open call, kept separate from frameWidth/frameHeight.
     */
    public volatile int height;
    public RecordingOptions session;
    public volatile int outputWidth;
    public volatile int outputHeight;
    public MediaMuxerWrapper muxer;
    public volatile DirectVideoEncoder videoEncoder;
    public MediaAudioEncoder audioEncoder;
    public File outputFile;
    public byte[] yuvBuffer;
    public byte[] frameBuffer;
    public ByteBuffer frameByteBuffer;
    /**
     * Held when writing the recording flag and when finishRecording reads recordStartTime,
     * lastFrameTime and fedFrameCount.
     */
    public final Object lock = new Object();
    /**
     * Cleared both when a recording starts and in resetState.
     */
    public final CopyOnWriteArrayList<MediaEncoder> pendingCallbacks = new CopyOnWriteArrayList<>();
    public RecordSession recordingOptions;
    public int frameCount;
    public long recordStartTime;
    public long lastFrameTime;
    public int fedFrameCount;
    public volatile int encodedFrames;
    public volatile int droppedFrames;

    // — 相机控制缓存 —
    public volatile Boolean autoFocusState;

    public final UsbStateCallback stateCallback;
    public final CallbackDispatcher dispatcher;
    public final UvcFrameCallback inputHandler;
    /** Counts stopped encoders and finishes the recording once all have stopped. */
    public final EncoderStateListener fallbackHandler = new EncoderStateListener(this);

    public UvcEngine() {
        String hardware = Build.HARDWARE;
        if (hardware != null) {
            StringsKt.contains(hardware, "qcom", true);
        }
        stateCallback = new UsbStateCallback(this);
        dispatcher = new CallbackDispatcher(this, 1);
        inputHandler = new UvcFrameCallback(this);
    }

    // ===== Lifecycle =====

    public void open(UsbDevice device, int requestWidth, int requestHeight, int requestFps) {
        this.width = requestWidth;
        this.height = requestHeight;
        this.fps = requestFps;
        this.usbDevice = device;
        // Reset here, so recording, capture and removeSurface treat the camera as closed until
        // cameraOpened is set again.
        cameraOpened = false;

        // The helper is built only once a context is available; without a context and without an
        // earlier helper, the call only records the request. UVCUtils.init runs before the first
        // CameraHelper is created.
        if (cameraHelper == null && context != null) {
            UVCUtils.init(context);
            CameraHelper created = new CameraHelper();
            created.setStateCallback(stateCallback);
            cameraHelper = created;
        }
        if (cameraHelper != null) {
            cameraHelper.selectDevice(device);
        }
    }

    public void release() {
        autoFocusState = null;
        // Any running recording is stopped before the camera it reads from is closed.
        if (recording) {
            stopRecordingInternal();
        }
        // Helper and device are captured before the fields are cleared. cameraHelper is nulled
        // before closing, so other methods find no helper while it is torn down.
        CameraHelper helper = cameraHelper;
        UsbDevice savedDevice = usbDevice;
        cameraOpened = false;
        frameWidth = 0;
        frameHeight = 0;

        cameraHelper = null;
        // Exceptions from close or release are swallowed, so the device report below is still
        // posted.
        try {
            if (helper != null) helper.closeCamera();
            if (helper != null) helper.release();
        } catch (Throwable t) {
            // 关闭/释放异常忽略
        }

        // 在主线程上报释放前选中的设备
        if (savedDevice != null) {
            // Goes through runOnMainThread, so it runs inline when release is called on the main
            // thread.
            runOnMainThread(new PermissionCancelTask(this, savedDevice, 0));
        }
    }

    // ===== Camera lifecycle =====

    /**
     * 列出当前连接的 USB 设备：
     * - 优先通过 context 的 USB_SERVICE 列举
     * - context 为 null / 系统服务不可用 → 退回 cameraHelper
     * - 都拿不到 → 空列表
     */
    public List<UsbDevice> listDevices() {
        // context is read once into a local, so a concurrent setAppContext cannot change it
        // between the null check and its use.
        Context ctx = this.context;
        if (ctx == null) {
            CameraHelper helper = cameraHelper;
            if (helper != null) {
                List<UsbDevice> r = helper.getDeviceList();
                if (r != null) return r;
            }
            return Collections.emptyList();
        }
        Object svc = ctx.getSystemService(android.content.Context.USB_SERVICE);
        // A service object of any other type is handled like a missing UsbManager.
        android.hardware.usb.UsbManager mgr = (svc instanceof android.hardware.usb.UsbManager) ? (android.hardware.usb.UsbManager) svc : null;
        if (mgr == null) {
            CameraHelper helper = cameraHelper;
            if (helper != null) {
                List<UsbDevice> r = helper.getDeviceList();
                if (r != null) return r;
            }
            return Collections.emptyList();
        }
        // Returns the values of the manager's device map as a list, in the map's iteration order.
        return CollectionsKt.toList(mgr.getDeviceList().values());
    }

    /** 进入 fallback：强制使用默认分辨率 */
    public void setFallbackMode() {
        forceDefaultSize = true;
        Logger.logD("CAM", "UvcEngine.setFallbackMode", "yuyv=false defaultSize=true (forceYuyv=false forceDefaultSize=" + forceDefaultSize + ")");
    }

    // ===== 内部工具 =====

    public void runOnMainThread(Function0<?> r) {
        // Runs r synchronously when already on the main looper, so a main-thread caller sees its
        // effects before this returns; otherwise r is posted and runs later.
        if (java.util.Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            r.invoke();
        } else {
            mainHandler.post(new MainThreadTask(r, 4));
        }
    }

    /** 清除 fallback 标志 */
    public void clearFallback() {
        // Logs only when the flag was set, but clears it in either case.
        if (forceDefaultSize) {
            Logger.logD("CAM", "UvcEngine.clearFallback", "重置 fallback 标志");
        }
        forceDefaultSize = false;
    }

    /** 清空录制状态 */
    public void resetState() {
        // Only the recording flag is written under lock. Per-recording objects and counters are
        // then cleared, while the camera, the helper and the requested size are kept, so the
        // camera stays usable for the next recording.
        synchronized (lock) {
            recording = false;
        }
        muxer = null;
        videoEncoder = null;
        audioEncoder = null;
        frameByteBuffer = null;
        frameBuffer = null;
        encodedFrames = 0;
        droppedFrames = 0;
        session = null;
        outputFile = null;
        recordingOptions = null;
        pendingCallbacks.clear();
        frameCount = 0;
        recordingPending = false;
    }

    public void closeCamera() {
        // Unlike release, this keeps cameraHelper, so a later open can reuse it; only the camera
        // is closed.
        autoFocusState = null;
        // Recording is stopped first, so the muxer stops before the camera goes away.
        if (recording) {
            stopRecordingInternal();
        }
        try {
            CameraHelper helper = cameraHelper;
            if (helper != null) {
                helper.closeCamera();
            }
        } catch (Throwable e) {
            // 关闭相机异常忽略
        }
    }

    /** 在后台线程设置自动对焦；与缓存状态相同时跳过 */
    public static void applyAutoFocus(UvcEngine engine, boolean focus) {
        // Compares the boxed cached value, and a null cache never equals focus. Example: after
        // applyAutoFocus(e, true), a second applyAutoFocus(e, true) does nothing until closeCamera
        // or release clears the cache.
        if (!Objects.equals(engine.autoFocusState, focus)) {
            CameraHelper helper = engine.cameraHelper;
            if (helper != null) {
                // The cache is set before the thread starts, so repeat calls are skipped even
                // while the thread is still applying the value. When there is no helper the cache
                // is left untouched, so a later call retries.
                engine.autoFocusState = focus;
                Thread thread = new Thread(new DeferredRunnable(1, helper, engine, focus), "uvc-autofocus");
                // A daemon thread, so a pending autofocus call does not keep the VM alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** 从摄像头移除 Surface */
    public void removeSurface(Surface surface) {
        try {
            // The helper is asked only while the camera is open, but previewSurface is still
            // cleared below either way.
            if (cameraOpened) {
                CameraHelper helper = cameraHelper;
                if (helper != null) {
                    helper.removeSurface(surface);
                }
            }
        } catch (Throwable e) {
            // 移除 Surface 异常忽略
        }
        // Compared by reference, so only the exact Surface object stored as the preview is
        // forgotten.
        if (previewSurface == surface) {
            previewSurface = null;
        }
    }

    /** 停止录制；muxer 停止异常时直接按失败结束录制 */
    public void stopRecordingInternal() {
        // Does nothing when not recording, so a second call returns without touching the muxer.
        if (recording) {
            synchronized (lock) {
                // Cleared first, under lock, so code that checks recording sees it unset before
                // the muxer is stopped.
                recording = false;
            }
            try {
                MediaMuxerWrapper wrapper = muxer;
                if (wrapper != null) {
                    // On a normal stop this method does not call finishRecording; only the failure
                    // path below does.
                    wrapper.stopRecording();
                }
            } catch (Throwable e) {
                Logger.logD("CAM", "UvcEngine.stopRecordingInternal",
                        "muxer.stopRecording 异常：" + e.getClass().getSimpleName() + ": " + Logger.describe(e));
                // Reports failure at once, which also resets all recording state.
                finishRecording(false);
            }
        }
    }

    public void finishRecording(boolean success) {
        // File, callbacks and the audio flag are snapshotted before resetState nulls them.
        // Reversing the order would hand the finish task nulls.
        File file = outputFile;
        RecordSession opts = recordingOptions;
        boolean audioOn = (audioEncoder != null);
        // 已送入编码器的时长（首帧到末帧）和帧数
        long fedDurationMs = 0L;
        int fedFrames = 0;
        synchronized (lock) {
            // The duration stays 0 when recordStartTime is 0. For example, a start of 1000 and a
            // last frame at 6000 give 5000.
            if (recordStartTime != 0) {
                fedDurationMs = lastFrameTime - recordStartTime;
            }
            fedFrames = fedFrameCount;
        }
        resetState();
        // The task receives the snapshot, so it reports this recording even if a new one starts
        // before the task runs on the main thread.
        runOnMainThread(new FinishRecordingTask(file, success, fedDurationMs, fedFrames, audioOn, opts, this));
    }

    /** 拍照 — 通过 SmartPhotoBridge */
    public void takePicture(File file, CaptureCallback captureCallback) {
        CameraHelper helper = cameraHelper;
        if (helper == null || !cameraOpened) {
            captureCallback.onMessage("camera not opened");
            return;
        }
        // No exception escapes. Any throw from the bridge ends in onMessage, whose text may be
        // null when the exception has no message.
        try {
            SmartPhotoBridge.takePicture(helper, file, new PhotoCallback(this, captureCallback));
        } catch (Throwable e) {
            captureCallback.onMessage(e.getMessage());
        }
    }

    public List<EngineSize> getSupportedSizes() {
        java.util.List<Size> uvcSizes = null;
        // A missing helper, or any failure from it, yields an empty list rather than an error.
        try {
            if (cameraHelper != null)
                uvcSizes = cameraHelper.getSupportedSizeList();
        } catch (Throwable e) {
            // 获取分辨率列表异常时按空列表处理
        }
        if (uvcSizes == null) return Collections.emptyList();
        // Each UVC Size becomes an EngineSize carrying its type, width, height and fps, in the
        // helper's order.
        java.util.List<EngineSize> r = new java.util.ArrayList<>(uvcSizes.size());
        for (Size s : uvcSizes) {
            r.add(new EngineSize(s.type, s.width, s.height, s.fps));
        }
        return r;
    }

    /**
     * Starts a USB recording into file: checks that the camera is open with a known frame size and
     * not already recording (else session.onError), then hands the size tiers (native size, or
     * 2560x1440 from 8 MP up, then the 1920/1600/1440/1280 scalings) to a RecordingWorker on the
     * executor. No watermark or mirror (session stays null).
     */
    public void startRecording(File file, RecordSession callbacks) {
        int pw = frameWidth;
        int ph = frameHeight;
        if (!cameraOpened || pw <= 0 || ph <= 0) {
            callbacks.onError("camera not opened");
            return;
        }
        if (recording) {
            callbacks.onError("already recording");
            return;
        }
        // Set on the calling thread before the worker is queued.
        outputFile = file;
        recordingOptions = callbacks;
        session = null;
        outputWidth = 0;
        outputHeight = 0;
        pendingCallbacks.clear();
        java.util.ArrayList<Pair<Integer, Integer>> tiers = new java.util.ArrayList<>();
        // Pixel count decides the first tier. For example, 3840x2160 = 8,294,400 ≥ 8,000,000 gives
        // 2560x1440, followed by 1920x1080, 1600x900, 1440x810 and 1280x720.
        tiers.add((long) pw * ph >= 8_000_000L ? new Pair<>(2560, 1440) : new Pair<>(pw, ph));
        for (int longest : new int[]{1920, 1600, 1440, 1280}) {
            Pair<Integer, Integer> scaled = applyScaling(pw, ph, longest);
            // Pair equality drops repeats. For a 1280x720 frame, each scaling returns 1280x720
            // unchanged, so the list holds that single tier.
            if (!tiers.contains(scaled)) {
                tiers.add(scaled);
            }
        }
        // Returns once the worker is queued; the recording itself runs on the executor thread.
        executor.execute(new RecordingWorker(this, tiers, pw, ph, file, callbacks));
    }

    // ----- Names the callers use for the members above -----

    /** The application context (the fragment sets it as appContext). */
    public Context getAppContext() {
        return context;
    }

    public void setAppContext(Context appContext) {
        this.context = appContext;
    }

    /** The UVC listener (the fragment sets it as listener). */
    public TaggedHandler getListener() {
        return frameListener;
    }

    public void setListener(TaggedHandler listener) {
        this.frameListener = listener;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public boolean isOpen() {
        return cameraOpened;
    }

    public List<UsbDevice> getDeviceList() {
        return listDevices();
    }

    public List<UsbDevice> getUsbDevices() {
        return listDevices();
    }

    public List<EngineSize> getSupportedFormats() {
        return getSupportedSizes();
    }

    public List<EngineSize> getPreviewSizes() {
        return getSupportedSizes();
    }

    /** Next open keeps the camera's own default size (setFallbackMode). */
    public void useDefaultSize() {
        setFallbackMode();
    }

    /** Next open negotiates the size the caller asks for (720P low bandwidth) again. */
    public void useLowBandwidth() {
        clearFallback();
    }

    public void close() {
        // Same as release, so the helper is dropped and not only the camera closed.
        release();
    }

    public static Pair<Integer, Integer> computeScaledSize(int w, int h, int longest) {
        // Public alias of applyScaling.
        return applyScaling(w, h, longest);
    }

    /** 按最长边等比缩放，宽高向下取偶数 */
    public static Pair<Integer, Integer> applyScaling(int w, int h, int longest) {
        int longSide = Math.max(w, h);
        // A size already within the limit comes back unchanged, even if a side is odd.
        if (longSide <= longest) {
            return new Pair<>(w, h);
        }
        float scale = (float) longest / longSide;
        // Masking with 0x7ffffffe clears the low bit, rounding down to even. Example: 1000x755
        // with longest 640 gives a scale of 0.64, so the width becomes 640 and the height goes
        // 483.2 → 483 → 482.
        int newW = ((int) (w * scale)) & 0x7ffffffe;
        int newH = ((int) (h * scale)) & 0x7ffffffe;
        return new Pair<>(newW, newH);
    }
}
