/*
 * Runs a camera screen on either an external UVC camera through UvcEngine or the phone camera
 * through CameraX, with preview, recording, photos, barcode scanning and a fullscreen layout on
 * top of either. USB sessions go from connectUsbCamera's licence, model and permission checks into
 * openUsbDevice and engine.open, and come back through handleCameraClosed or handleUsbDetached;
 * built-in sessions go from switchToBuiltinCamera to bindUseCases. State lives in volatile fields
 * and Runnables posted on mainHandler that helper classes read and drive, and several fields are
 * second names for one object or one storage slot. UI methods need binding, which exists only
 * between onCreateView and onDestroyView.
 */
package app.galneto

import A.B0_2
import A.L0_2
import A.g0_2
import A.l0_2
import A.v0_2
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.CamcorderProfile
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.d_2
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.b0_2
import app.auth.ScanAndAuthHandler
import app.auth2.AuthManager
import app.camera.CallbackDispatcher
import app.camera.MainThreadTask
import app.camera.RunnableDispatcher
import app.camera.TaggedHandler
import app.camera.util.CameraUiUtils
import app.compat.ReceiverCompat
import androidx.core.view.ViewCompat
import app.crash.Logger
import app.databinding.CameraLayoutBinding
import app.galneto.ConnectionMode
import app.galneto.UsbCameraTask
import app.galneto.UsbCameraWatchdog
import app.galneto.util.BindStats
import app.handlers.CompleterTask
import app.imageanalysis.CameraUseCase
import app.imageanalysis.CameraUseCases
import androidx.camera.core.ImageAnalysis
import app.imageanalysis.ResolutionDetails
import app.imageanalysis.SizeSupplier
import app.imageanalysis.c0_2
import app.imageanalysis.p0_2
import app.media.BuiltInFrameRecorder
import app.media.WatermarkRenderer
import app.perf.stats.LatencyStats
import androidx.camera.video.Quality
import app.recording.FrameAnalyzer
import androidx.camera.video.Recording
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import app.resolutioninfo.UseCaseResolution
import app.scan.BarcodeScanProcessor
import app.usb.UsbOpenTracker
import app.uvc.EngineSize
import app.uvc.RecordingWorker
import app.uvc.StaleRecordingAborter
import app.uvc.DeferredCallback
import app.galneto.UsbCameraCallback
import app.perf.stats.LatencyEvent
import galneto.CameraHost
import app.uvc.UvcEngine
import app.uvc.ValueFormatter
import com.google.android.material.button.MaterialButton
import com.herohan.uvcapp.CameraHelper
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import com.miriza.sellerhelper.service.CameraKeepAliveService
import com.serenegiant.utils.UVCUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * USB 摄像头预览与录制 Fragment，支持 UVC 外接摄像头与内置相机两种模式。
 */
@Suppress("DEPRECATION")
class UsbCameraFragment : Fragment() {

    /**
     * Both launchers are registered in field initialisers, so registration happens before the
     * fragment is created, as the Activity Result API requires. primaryLauncher receives the
     * CAMERA permission string from switchToBuiltinCamera. secondaryLauncher is the same object
     * that authCallback exposes further down.
     */
    val primaryLauncher: ActivityResultLauncher<Any> = registerForActivityResult(b0_2(2), UsbCameraCallback(this, 3))
    val secondaryLauncher: ActivityResultLauncher<Any> = registerForActivityResult(b0_2(3), UsbCameraCallback(this, 0))

    /**
     * There is one engine per fragment. onViewCreated attaches the helper, state callback and
     * listener only while engine.cameraHelper is still null, but it replaces frameSink on every
     * view creation.
     */
    @JvmField
    val engine = UvcEngine()
    /**
     * This is the target USB preview size passed to engine.open. applyUsbResolution and the 720P
     * step of onWatchdogStall overwrite it, applyUsbPreviewTransform uses it as the buffer size,
     * and updateScanFrame uses it as the frame size for the phone camera.
     */
    @JvmField
    var previewWidth = 1920
    @JvmField
    var previewHeight = 1080
    /**
     * Only read in the reopen log of handleCameraClosed and as the first fallback value in the
     * frame-feed branch of startBuiltInRecording.
     */
    var frameRate = 30

    // 预览分辨率档位（宽、高、帧率、名称）
    @JvmField
    val resolutionTiers: List<ResolutionTier> = listOf(
        ResolutionTier(1280, 720, 30, "720P"),
        ResolutionTier(1920, 1080, 30, "1080P"),  // 默认
        ResolutionTier(2560, 1440, 15, "2K"),
        ResolutionTier(3840, 2160, 10, "4K")
    )
    /**
     * This indexes resolutionTiers for the phone camera. The four tiers line up with the 0..3
     * clamp applied to stored tier indexes and with the cases of qualityForTier. bindUseCases
     * indexes the list directly, so the index must stay in 0..3, and onViewCreated sets it back to
     * 1 on every view creation.
     */
    @JvmField
    var resolutionTierIndex = 1  // 默认 1080P

    val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Volatile because helper classes read it off the main thread. toggleRecording switches on its
     * ordinal rather than on the constants, and updateControls, the UI helpers and the close and
     * detach handlers all branch on it.
     */
    @Volatile
    @JvmField
    var cameraMode = ConnectionMode.NONE  // 当前连接模式
    /**
     * onRecordStarted sets it and onRecordStopped clears it. It is atomic so the recording workers
     * and the main thread see one value, and the built-in stop timeout only acts while it is still
     * set.
     */
    @JvmField
    val isRecording = AtomicBoolean(false)
    @Volatile
    var selectedDeviceIndex = -1
    @Volatile
    @JvmField
    var captureMode = CaptureMode.RECORD
    /**
     * Not read by any method of this class.
     */
    val maxReconnectAttempts = 5
    @Volatile
    var lastVendorId = -1
    @Volatile
    var lastProductId = -1
    val minFrameCount = 1
    val openTimeoutMs = 15000L
    val maxSoftResets = 3
    val retryDelayMs = 2000L
    val recordStartTimeoutMs = 30000L

    /**
     * stopCapture and releaseCamera post it 3 s after a close request. handleCameraClosed removes
     * it, so it runs only when no close callback has come within those 3 s. releaseCamera also
     * removes it again at its own end.
     */
    @JvmField
    val hideOverlayTask = UsbCameraTask(this, 8)
    /**
     * startUsbRecording arms it for 6 s, at the moment it sets delayedStopPending.
     * stopUsbRecording and onRecordStopped remove it, so it only fires when neither a start nor a
     * stop has settled the recording in that time.
     */
    @JvmField
    val delayedStopRunnable = UsbCameraTask(this, 9)
    val recordedFiles = ArrayList<Any?>()
    @JvmField var controlsVisible = true
    /**
     * The same object is also exposed as stateTask and as statusRefreshRunnable. releaseCamera
     * removes it through stateTask.
     */
    val statusRunnable = UsbCameraTask(this, 10)
    /** 录制中拔出时延后 3s 执行 */
    @JvmField
    val detachRunnable = UsbCameraTask(this, 11)
    val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    // Java reads this as a field, so it is built eagerly: LazyInitializer kind 1 made a single-thread executor.
    @JvmField
    val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs the soft-reset CameraActionRunnable started by onWatchdogStall. The thread is created
     * on first use and is not among the executors that onDestroy shuts down.
     */
    val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * The CameraX analyzer callbacks from createImageAnalysis and the StateUpdateTask probes from
     * checkCameraReady both reach this executor through the Lazy wrappers below, so they share a
     * single thread.
     */
    val analysisExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * prepareBuiltInCapture clears it before an HD record-only bind.
     */
    val userStoppedRecording = AtomicBoolean(false)
    @Volatile
    var jpegQuality = 90
    /**
     * UsbCameraWatchdog kind 0 is the built-in frame-stall monitor and is also exposed as
     * frameMonitorRunnable. scheduleRetry, onResume and bindUseCases post it 1 s ahead.
     * releaseCamera removes it, and so does checkBuiltInFrameStall after its third recovery.
     */
    val autoHideTask = UsbCameraWatchdog(this, 0)
    /**
     * cameraReadyTask is also exposed as autoStartTask and as retryRunnable. handleCameraClosed
     * posts it 600 ms after a close while a reopen is pending. connectUsbCamera,
     * switchToBuiltinCamera, releaseCamera and stopCapture remove it, so a queued reopen cannot
     * race a manual action.
     */
    @JvmField
    val cameraReadyTask = UsbCameraTask(this, 1)
    val watchdogTask = UsbCameraTask(this, 2)
    /**
     * showMessage posts it after the message duration, and it is also exposed as
     * clearConnectMessageRunnable. handleCameraClosed, handleUsbDetached and onResume remove it.
     */
    @JvmField
    val clearMessageRunnable = UsbCameraWatchdog(this, 4)
    @JvmField
    val hideMessageRunnable = UsbCameraWatchdog(this, 3)
    @JvmField
    val resetRunnable = UsbCameraWatchdog(this, 5)
    var lastCameraState = "OPENED"
    var reconnectDelayMs = 8000L
    /**
     * frameRunnable is also exposed as reconnectTask. openUsbDevice posts it 1500 ms after closing
     * a busy engine, and handleCameraClosed and stopCapture remove it.
     */
    @JvmField
    val frameRunnable = UsbCameraWatchdog(this, 7)
    /**
     * reopenTask is also exposed as connectCameraTask and as connectRunnable. onStart posts it and
     * onStop removes the same object; handleUsbDetached removes it as well.
     */
    val reopenTask = UsbCameraWatchdog(this, 2)
    /**
     * onRecordStarted posts it when a recording begins, and onRecordStopped removes it.
     */
    val stallCheckTask = UsbCameraWatchdog(this, 6)
    val mainThreadTask = MainThreadTask(this, 15)
    /**
     * uiRefreshTask is also exposed as timerRunnable and as fpsUpdateRunnable. handleUsbDetached
     * and onDestroyView remove it.
     */
    val uiRefreshTask = UsbCameraWatchdog(this, 8)
    /**
     * postRecoveryTask is also exposed as retryTask and as scheduleRetryRunnable.
     * handleCameraClosed removes it.
     */
    val postRecoveryTask = UsbCameraTask(this, 3)
    /**
     * permissionTask is also exposed as sessionTimeoutRunnable, which onStop removes.
     */
    val permissionTask = UsbCameraTask(this, 4)
    val recordTimerTask = UsbCameraTask(this, 5)
    val surfaceTask = UsbCameraWatchdog(this, 1)
    /**
     * The getter creates a FullscreenBackCallback on first read and caches it in
     * backPressCallback. onViewCreated builds and registers its own instance directly and does not
     * go through this getter.
     */
    val fragmentCallback: FullscreenBackCallback get() = backPressCallback ?: FullscreenBackCallback(this).also { backPressCallback = it }
    /**
     * previewRestartTask is also exposed as resumeScanRunnable. onRecordStarted posts it 3 s after
     * pausing the scanner.
     */
    val previewRestartTask = UsbCameraTask(this, 6)
    /**
     * recordStopTask is also exposed as maxDurationRunnable, the recording length limit.
     */
    val recordStopTask = UsbCameraTask(this, 7)

    @Volatile
    var previewStarted = false
    @Volatile
    @JvmField
    var currentFilePath: String? = null
    @Volatile
    var previewRotation = 0
    @Volatile
    var openSoundPlayer: MediaPlayer? = null
    var lastClickTime = 0L
    @Volatile
    var closeSoundPlayer: MediaPlayer? = null
    var lastToastTime = 0L
    /** "dstart" tone; SoundPlayerSetup fills it as mediaPlayer. */
    var startSoundPlayer: MediaPlayer?
        get() = mediaPlayer
        set(value) { mediaPlayer = value }
    @JvmField
    var recordStartTime = 0L
    /** "dstop" tone; SoundPlayerSetup fills it as recordStopPlayer. */
    var stopSoundPlayer: MediaPlayer?
        get() = recordStopPlayer
        set(value) { recordStopPlayer = value }
    var recordPausedTime = 0L
    /** "capture" sound; SoundPlayerSetup fills it as shutterPlayer. */
    var captureSoundPlayer: MediaPlayer?
        get() = shutterPlayer
        set(value) { shutterPlayer = value }
    @Volatile
    var lastUsbEventTime = 0L
    var errorSoundPlayer: MediaPlayer?
        get() = errorPlayer
        set(value) { errorPlayer = value }
    /**
     * These four MediaPlayer fields are the real storage behind the player properties above, which
     * have no storage of their own. onDestroy releases all of them.
     */
    @JvmField @Volatile var errorPlayer: MediaPlayer? = null
    @JvmField @Volatile var recordStopPlayer: MediaPlayer? = null
    @JvmField @Volatile var scanBeepPlayer: MediaPlayer? = null
    @JvmField @Volatile var shutterPlayer: MediaPlayer? = null
    /** SoundPool id of the "capture" sound (SoundPlayerSetup stores it as previewWidthMode). */
    @JvmField @Volatile var previewWidthMode = 0
    @Volatile
    var deviceName: String? = null
    var beepPlayer: MediaPlayer?
        get() = hintPlayer
        set(value) { hintPlayer = value }
    /** "repeat" tone: order already recorded today (ScanAndAuthHandler). */
    @JvmField @Volatile var hintPlayer: MediaPlayer? = null
    @Volatile
    var lastReconnectTime = 0L
    @Volatile
    var soundLoaded = false
    @Volatile
    @JvmField
    var soundPool: SoundPool? = null
    var taggedHandler: TaggedHandler? = null
    @Volatile
    var lastFrameLogTime = 0L
    /**
     * shutterSoundId reads and writes previewWidthMode. It is the SoundPool id that
     * playShutterSound plays when the capture MediaPlayer cannot start.
     */
    var shutterSoundId: Int
        get() = previewWidthMode
        set(value) { previewWidthMode = value }
    @Volatile
    var openStartTime = 0L
    var textureView: TextureView? = null
    // 关闭后是否需要重新打开（pendingReopen）
    @Volatile
    @JvmField
    var reopenPending = false
    var previewSurface: Surface? = null
    @Volatile
    var usbDeviceId = 0
    /**
     * Set while the phone camera is in use and set back to null by releaseCamera. rebindCamera and
     * checkBuiltInFrameStall do nothing while it is null.
     */
    @JvmField
    var cameraProvider: d_2? = null
    var imageAnalysis: ImageAnalysis? = null
    var frameAnalyzer: FrameAnalyzer? = null
    var videoRecorder: Recording? = null
    var cameraUseCases: CameraUseCases? = null
    @Volatile
    @JvmField
    var retryCount = 0
    var watermarkRenderer: WatermarkRenderer? = null
    var lastStatusTime = 0L
    @Volatile
    var statusVisible = false
    @Volatile
    var analysisWidth = 0
    @Volatile
    @JvmField
    var capturing = false
    @Volatile
    var analysisHeight = 0
    @Volatile
    var lastError: String? = null
    @Volatile
    @JvmField
    var usbCleanupPending = false
    var sizeSupplier: SizeSupplier? = null
    @Volatile
    var frameReceived = false
    var lastFpsTime = 0L
    @JvmField
    var softResetCount = 0
    @Volatile
    var torchOn = false
    var uiVisible = false
    @Volatile
    var switching = false
    var reconnectAttempts = 0
    var layoutWidth = 0
    @Volatile
    @JvmField
    var cameraBound = false
    var resetCount = 0
    var layoutHeight = 0
    var lastLandscape: Boolean? = null
    @Volatile
    @JvmField
    var usbConnecting = false
    @Volatile
    var usbPermissionRequested = false
    var layoutRotation = 0
    @Volatile
    var usbAttached = false
    @Volatile
    @JvmField
    var streamStarted = false
    @Volatile
    var failureCount = 0
    var builtInFrameRecorder: BuiltInFrameRecorder? = null
    @JvmField
    var binding: CameraLayoutBinding? = null
    @Volatile
    @JvmField
    var healthy = false
    @Volatile
    var droppedFrames = 0
    @Volatile
    var latestFrame: ByteArray? = null
    var mirrorEnabled = false
    @Volatile
    @JvmField
    var lastFrameTime = 0L
    @Volatile
    var measuredFrameRate = 0
    @Volatile
    var bitrate = 0
    @Volatile
    var lastDecodeTime = 0L
    @Volatile
    var decodeErrors = 0
    @Volatile
    var decoding = false
    @JvmField
    var nv21Buffer: ByteArray? = null
    @JvmField
    var recordAudio = false
    @Volatile
    var lastAnalysisTime = 0L
    @Volatile
    @JvmField
    var autoConnectPaused = false
    var audioForced = false
    @Volatile
    var analysisBusy = false
    /**
     * Delegates to frameCapture, so both names hold the same BuiltInFrameRecorder.
     * startBuiltInRecording stores the new recorder through this name, and
     * onBuiltInRecordingStopTimeout clears it.
     */
    var builtInRecording: BuiltInFrameRecorder? by this::frameCapture
    var yuvBuffer: ByteArray? = null
    @Volatile
    var sourceWidth = 0
    var rgbBuffer: ByteArray? = null
    @Volatile
    var sourceHeight = 0
    @Volatile
    var elapsedStart = 0L
    @Volatile
    var resumed = false
    var lastRefreshTime = 0L
    /** Built-in camera mirror switch (mirror_builtin). */
    @Volatile
    @JvmField
    var mirrorBuiltin = false
    @Volatile
    @JvmField
    var elapsedMillis = 0L
    /**
     * connectPending and frameCheckActive both read and write recordStopPending, so arming or
     * disarming the stall check through one name changes the other. checkBuiltInFrameStall returns
     * at once while the flag is false.
     */
    var connectPending: Boolean
        get() = recordStopPending
        set(value) { recordStopPending = value }
    /** Built-in frame-stall check armed (UsbCameraWatchdog kind 0 reads it as recordStopPending). */
    @JvmField @Volatile var recordStopPending = false
    @Volatile
    var recordDurationMs = 0L
    @Volatile
    var bindStartMs = 0L
    @Volatile
    var stopping = false
    @Volatile
    var lastStallRecoverTime = 0L
    var supportedSizes: List<*>? = null
    @Volatile
    @JvmField
    var closeRequested = false
    var pendingRetries = 0
    @Volatile
    @JvmField
    var delayedStopPending = false
    @Volatile
    var previewPaused = false
    @Volatile
    var lastRecordPath: String? = null
    @Volatile
    var usbPermissionGranted = false
    @JvmField
    var fullscreen = false
    @Volatile
    var displayRotation = 0
    @JvmField
    var usbConnected = false
    @Volatile
    var restarting = false
    var builtinHdRecording = false
    var deviceLabel: String? = null
    @Volatile
    var useCasesBound = false
    @Volatile
    @JvmField
    var customFileName: String? = null
    @JvmField
    var camera2: ImageAnalysis? = null
    var lastTapTime = 0L

    @JvmField
    @Volatile var recordPlayer: MediaPlayer? = null
    /** Repeated USB attaches closer than this (ms) count as one burst. */
    @JvmField
    var attachBurstWindowMs: Long = 5000L
    /** A burst lasting this long (ms) is a re-enumeration storm: the hardware latch closes. */
    @JvmField
    var stormLatchMs: Long = 30_000L
    @JvmField
    @Volatile var stormStartMillis: Long = 0L
    @Volatile var debugInfo: String? = null
    @JvmField
    @Volatile var mediaPlayer: MediaPlayer? = null
    var reconnectScheduled = false
    /**
     * Only one permission receiver is kept at a time. requestUsbPermission and connectUsbCamera
     * unregister the previous receiver before a new one is registered.
     */
    @Volatile var usbPermissionReceiver: UsbPermissionReceiver? = null
    var reconnectCount: Int = 0
    // USB 实际帧尺寸
    @JvmField
    @Volatile var frameWidth: Int = 0
    @JvmField
    var backPressCallback: FullscreenBackCallback? = null
    @Volatile var frameHeight: Int = 0
    @Volatile var statusText: String? = null
    var batteryReceiverRegistered = false
    @JvmField
    @Volatile var cameraOpened: Boolean = false

    /** 已发出 USB 权限请求，等待结果期间不再发起连接 */
    @Volatile var usbPermissionPending = false

    /** 摄像头连接异常，需要拔插后才能再次连接 */
    @Volatile var replugRequired = false
    @Volatile var isBusy = false
    @Volatile var disconnectedFlag = false
    @Volatile var frameCount2: Int = 0
    @Volatile var frameBuffer: ByteArray? = null
    var cameraLogShown = false
    @JvmField
    @Volatile var dropWindowStartMillis: Long = 0L
    @JvmField
    @Volatile var connectAttempts: Int = 0
    @Volatile var usbPermissionGuardDeadline: Long = 0L
    @JvmField
    @Volatile var previewFps: Int = 30

    /** 硬件问题门闩，手动连接时复位 */
    @Volatile var hardwareGateClosed = false
    @JvmField
    @Volatile var hardwareWarned = false
    @JvmField
    @Volatile var frameCount: Int = 0
    @Volatile var usbInitialized = false
    @Volatile var builtinInitialized = false
    @JvmField
    var lastPreviewMillis: Long = 0L
    /** 非白名单设备的恢复阶段上限（白名单设备固定为 3） */
    val maxStallStage: Int = 5
    @Volatile var connectTimeoutAnnounced = false
    @Volatile var usbStatusText: String? = null
    @Volatile var isRealDisconnect: Boolean = false

    /** 全屏预览：用户偏好（跨会话持久化，默认展开） */
    @JvmField
    var fullscreenPreferred = true
    /** Delayed scan-stop countdown running (ScanAndAuthHandler sets it as closing). */
    @JvmField @Volatile var closing = false
    /** Opens the activation screen for a result (DialogClickHandler kind 0). */
    @JvmField
    val authCallback: ActivityResultLauncher<Any> = secondaryLauncher
    @Volatile var frameHeight2 = 0
    @JvmField
    @Volatile var currentSeq = 0
    @JvmField
    val maxRetries: Int = 3
    val retryIntervalMs: Long = retryDelayMs
    val watchdogIntervalMs: Long = 3000L
    /**
     * lazyOf wraps the backgroundExecutor that already exists, so this Lazy and getExecutor return
     * that same executor.
     */
    val executorLazy: Lazy<ExecutorService> = lazyOf(backgroundExecutor)
    /**
     * Each read of this getter builds a new Lazy wrapper. Its value reads analysisExecutor, whose
     * lazy delegate creates the thread only once, so every wrapper returns the same executor.
     */
    val analysisExecutorLazy: Lazy<ExecutorService> get() = lazyOf(analysisExecutor)
    val analysisExecutorHolder: Lazy<ExecutorService> get() = lazyOf(analysisExecutor)
    /**
     * clockTask is the same object as surfaceTask. enterFullscreen posts it 1 s ahead, and
     * hideStatusBanner and onDestroyView remove it.
     */
    val clockTask: UsbCameraWatchdog = surfaceTask
    /**
     * enterFullscreen registers it at most once, guarded by batteryReceiverRegistered.
     * hideStatusBanner and onDestroyView unregister it.
     */
    val batteryReceiver: UsbReceiver = UsbReceiver(this, 0)
    /**
     * onRecordStarted posts it with the max_video_duration_sec setting converted to milliseconds,
     * and onRecordStopped removes it.
     */
    val maxDurationRunnable: UsbCameraTask = recordStopTask

    @JvmField
    @Volatile var builtInActive = false
    @Volatile private var backgroundKeepAlive = false
    @JvmField
    @Volatile var audioEnabled = false

    /** USB 恢复阶段：0=按配置参数起流 → 1=改用 native 默认档 → 2=强制 720P 低带宽 →
     *  之后每次冻死递增；达到上限后不再软复位，提示用户拔插。 */
    @JvmField
    @Volatile var recoveryStage: Int = 0
    /** MJPEG 档位的格式类型，用于统计设备支持的 MJPEG 档位数 */
    private val mjpegFormatType: Int = 6
    /** 看门狗判定冻死的统计窗口（毫秒） */
    private var stallWindowMs = 0L
    /** 录制中发生冻死时记下的原因，录制收尾后再处理 */
    @JvmField @Volatile var pendingStallReason: String? = null
    @JvmField
    @Volatile var softResetInProgress = false
    @Volatile private var softResetStep = 0

    /**
     * These private names are second handles to tasks declared above. removeCallbacks through
     * either name cancels the same posted Runnable, which handleUsbDetached relies on.
     */
    private val autoStartTask: UsbCameraTask = cameraReadyTask
    private val connectCameraTask: UsbCameraWatchdog = reopenTask
    @JvmField
    val hideControlsTask = UsbCameraTask(this, 25)
    private val clearConnectMessageRunnable: UsbCameraWatchdog = clearMessageRunnable
    private val resetButtonRunnable: UsbCameraWatchdog = resetRunnable
    @JvmField
    val timerRunnable: UsbCameraWatchdog = uiRefreshTask
    @JvmField
    val reconnectTask: UsbCameraWatchdog = frameRunnable
    private val resumeScanRunnable: UsbCameraTask = previewRestartTask
    /**
     * onRecordStarted resets these scan counters for each new recording.
     */
    @JvmField
    var scanFramesSubmitted: Long = 0
    @JvmField
    var lastScanDiagMillis: Long = 0
    /** Frames seen by the USB scan path while recording. */
    @JvmField @Volatile var scanFramesSeen: Long = 0

    // 扫码处理器
    @JvmField
    var barcodeScanner: BarcodeScanProcessor? = null

    @JvmField
    @Volatile var cameraStatus: String? = null
    @Volatile var connectStartMillis = 0L
    @JvmField
    @Volatile var lastRecordClickMillis = 0L
    var frameBuffer3: ByteArray? = null
    @JvmField
    @Volatile var bindAttempts = 0
    @JvmField
    var deviceList: List<app.video.QualityLevel>? = null
    @JvmField
    var analysisUseCase: O.L_2? = null
    @JvmField
    var recording: O.E_2? = null
    var rotationDegrees = 0
    @JvmField
    @Volatile var builtinDisabled = false
    @JvmField
    @Volatile var autoFocusEnabled = false
    var updateAttempts = 0
    @Volatile var cachedLabel: String? = null
    /**
     * scheduleHide posts this object under the name scheduleHideTask and removes any earlier post
     * of it first.
     */
    @JvmField
    val focusTask = CameraStateTask(this, 2)
    val scheduleHideTask: CameraStateTask get() = focusTask

    @JvmField
    @Volatile var lowBandwidth: Boolean = false
    @Volatile var lastFrameTimeMs: Long = 0L
    var previewView: TextureView? = null
    @JvmField
    var camera: CameraUseCases? = null
    @JvmField
    @Volatile var keepAliveStarted: Boolean = false
    @Volatile var lastDeviceName: String? = null
    @JvmField
    var postRetryCount: Int = 0
    @JvmField
    @Volatile var busy: Boolean = false
    @JvmField
    @Volatile var busyFlag: Boolean = false
    var appliedHintLayout: Boolean? = null
    @Volatile var openSuspended: Boolean = false
    var viewCreated: Boolean = false
    @JvmField
    var lastFrame: ByteArray? = null
    @JvmField
    @Volatile var errorCount: Int = 0
    @Volatile var paused: Boolean = false
    @Volatile var autoConnect: Boolean = false
    @Volatile var lastConnectMs: Long = 0L
    @Volatile var recordingStopMs: Long = 0L
    @Volatile var hintSuppressed: Boolean = false
    var isLandscape: Boolean = false
    var sessionStartMs: Long = 0L
    @Volatile var vendorId: Int = 0
    @Volatile var productId: Int = 0
    val createdAtMs: Long = System.currentTimeMillis()
    /**
     * stateTask and retryTask are second names for statusRunnable and postRecoveryTask.
     */
    val stateTask: Runnable = statusRunnable
    val retryTask: Runnable = postRecoveryTask

    /**
     * Lets checkCameraReady keep only one StateUpdateTask in flight, unless the last trigger is
     * more than 5 s old.
     */
    @JvmField
    val probeRunning = AtomicBoolean(false)
    @JvmField
    @Volatile var previewReady = false
    /** USB mirror switch (mirror_usb). */
    @JvmField @Volatile var mirrorUsb = false
    /** The audio switch CameraClickHandler kind 6 flips (recordAudio), read by updateCaptureButtonText. */
    private val captureToggled get() = recordAudio
    @JvmField
    var messageText: String? = null
    private var messageDuration: Long = 0
    @Volatile
    @JvmField
    var lastFormat = 0

    var lastActiveTime: Long = 0L

    /** The built-in camera's photo use case; DialogClickListener clears it as captureUseCase. */
    @JvmField var captureUseCase: app.imageanalysis.O_2? = null
    var imageCapture: app.imageanalysis.O_2?
        get() = captureUseCase
        set(value) { captureUseCase = value }

    var videoCapture: O.L_2? = null

    var cameraSelector: y.q_2? = null

    @Volatile
    var cameraOpenStatus: String? = null

    @JvmField
    var previewUseCase: c0_2? = null

    @Volatile
    var usbDeviceConnected = false

    @Volatile
    var scanFrameSuppressed = false

    @Volatile
    var cameraReady = false

    var scanFrameDisabled = false

    @Volatile
    var hasCameraError = false

    @Volatile
    var bindingAttemptTime: Long = 0L

    var frameCheckActive: Boolean
        get() = recordStopPending
        set(value) { recordStopPending = value }

    @Volatile
    var bindingStartTime: Long = 0L

    @Volatile
    var hasFirstFrame = false

    var currentSupportedQualities: List<*>? = null

    @Volatile
    var framePending = false

    var healthCheckCount = 0

    @Volatile
    var isOrientationLocked = false

    @Volatile
    var lastErrorMessage: String? = null

    // A field, so UsbCameraTask's setFullscreen(true) (meant for enterFullscreen) cannot bind to this flag's setter
    @JvmField
    var isFullscreen = false

    var usbCameraOpenSuccess = false

    @Volatile
    var recordOnlyBound = false

    /** The analysis stream is bound: startBuiltInRecording's and CameraStateTask's cameraBound. */
    var analysisBound: Boolean by this::cameraBound

    val minStableFps: Int = 5

    @Volatile
    var currentFps = 0

    val hideControlsRunnable: UsbCameraTask = hideControlsTask

    @Volatile
    var sensorOrientation = 0

    val frameMonitorRunnable: UsbCameraWatchdog = autoHideTask

    val fpsUpdateRunnable: UsbCameraWatchdog = uiRefreshTask

    val statusRefreshRunnable: UsbCameraTask = statusRunnable

    private var cameraReadyPending = false
    @Volatile private var connecting = false
    @Volatile private var pendingRecordReset = false

    /**
     * These fields are shared by every instance of the fragment. usbOpenInFlight marks an
     * engine.open in progress, and the close, detach and open-failure paths clear it.
     */
    companion object {
        /** USB 打开进行中标记 */
        @Volatile @JvmField var usbOpenInFlight = false

        @Volatile @JvmField var lastActivityMillis = 0L

        /** USB 打开开始时间（elapsedRealtime） */
        @JvmField @Volatile var openStartMs: Long = 0L

        @Volatile
        @JvmField
        var instanceActive = false

        /**
         * getIdentifier returns 0 for a missing raw resource, which gives null here. Any throw
         * from the lookup or from MediaPlayer.create also gives null, so callers only need a null
         * check.
         */
        @JvmStatic
        fun createRawPlayer(context: android.content.Context, resName: String): MediaPlayer? {
            return try {
                val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
                if (resId == 0) null else MediaPlayer.create(context, resId)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * From API 29 the codec's own hardware flag decides. On older versions, codec names that
         * start with "OMX.google" or "c2.android", in any letter case, count as software. For
         * example, "c2.android.avc.encoder" gives false, and any other name gives true.
         */
        fun isHardware(info: android.media.MediaCodecInfo): Boolean {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return info.isHardwareAccelerated
            }

            val soft = info.name.startsWith("OMX.google", true) || info.name.startsWith("c2.android", true)
            return !soft
        }

        /**
         * A match in either orientation counts, so a list containing 720x1280 matches the 1280x720
         * tier.
         */
        @JvmStatic
        fun containsResolution(list: List<EngineSize>, tier: ResolutionTier): Boolean =
            list.any {
                (it.width == tier.width && it.height == tier.height) ||
                (it.width == tier.height && it.height == tier.width)
            }

        /**
         * Gives four uppercase hex digits with zero padding; a vendor id of 255 gives "00FF".
         */
        fun vendorIdHex(device: UsbDevice) = String.format("%04X", device.vendorId)

        /** 机型在兼容名单中，或特定 USB 设备（VID 0x5843 / PID 0x7884）配合名单机型或 mt67 硬件。 */
        @JvmStatic
        fun isWhitelistedDevice(vendorId: Int, productId: Int): Boolean {
            // MODEL and HARDWARE are lowercased with Locale.ROOT so the list lookups do not depend
            // on the device language. A null or empty model skips the model lists. onWatchdogStall
            // uses the result to cap the recovery ladder at stage 3 instead of maxStallStage.
            val model = (android.os.Build.MODEL?.lowercase(java.util.Locale.ROOT))
            val hw    = (android.os.Build.HARDWARE?.lowercase(java.util.Locale.ROOT))
            if (!model.isNullOrEmpty() && model in app.uvc.QuirkDevices.pcamModels) return true
            if (vendorId == 0x5843 && productId == 0x7884) {
                if (!model.isNullOrEmpty() && model in app.uvc.QuirkDevices.v2318Models) return true
                if (hw != null && (hw.startsWith("mt67") || hw in app.uvc.QuirkDevices.mtkModels)) return true
            }
            return false
        }

        fun getProdId(device: UsbDevice) = String.format("%04X", device.productId)

        /**
         * These are Java-callable names. handleDeviceEvent and refreshUsbSession both run
         * handleCameraClosed.
         */
        @JvmStatic fun formatVendorId(device: UsbDevice) = vendorIdHex(device)
        @JvmStatic fun formatProductId(device: UsbDevice) = getProdId(device)
        @JvmStatic fun isHardwareCodec(info: android.media.MediaCodecInfo) = isHardware(info)
        @JvmStatic fun handleDeviceEvent(f: UsbCameraFragment) = handleCameraClosed(f)
        @JvmStatic fun refreshUsbSession(f: UsbCameraFragment) = handleCameraClosed(f)
        /**
         * This is the action of the PendingIntent built in requestUsbPermission, and also the
         * action the permission receiver's filter listens for.
         */
        const val ACTION_USB_PERMISSION = "com.miriza.sellerhelper.USB_PERMISSION"

        /**
         * seekTo(0) comes first so a player that already finished plays from the start again. Any
         * throw, for example from a released player, gives false, which lets playShutterSound fall
         * back to the SoundPool.
         */
        @JvmStatic
        fun restartPlayer(player: MediaPlayer?): Boolean {
            if (player == null) return false
            return try {
                player.seekTo(0)
                player.start()
                true
            } catch (_: Throwable) { false }
        }

        /**
         * Checks for a stalled phone-camera stream using bindStartMs and elapsedStart;
         * elapsedStart is treated as the time of the latest analysis frame and is 0 before any
         * frame. Example: after binding at time T with no frame yet, a check at T+6500 exceeds the
         * 6000 ms first-frame allowance and recovers. Once frames have arrived, a gap of 2500 ms
         * is enough.
         */
        @JvmStatic
        fun checkBuiltInFrameStall(f: UsbCameraFragment) {
            // The guards keep the check idle unless it is armed, the phone camera is bound with an
            // analysis use case, and auto-connect is not paused.
            if (!f.connectPending) return
            if (f.cameraMode != ConnectionMode.BUILTIN) return
            if (f.binding == null || f.cameraProvider == null || !f.useCasesBound) return
            if (f.camera2 == null) return
            if (f.autoConnectPaused) return

            val now = System.currentTimeMillis()
            val firstFrameAt = f.elapsedStart
            // Without a bind time there is no baseline to measure from.
            if (f.bindStartMs <= 0L) return
            val baseline = if (firstFrameAt > 0) firstFrameAt else f.bindStartMs

            // 首帧前 6s 不算中断；首帧后 2.5s 断流即处理
            val stallThresholdMs = if (firstFrameAt > 0) 2_500L else 6_000L
            val stallMs = now - baseline
            if (stallMs < stallThresholdMs) {
                // 已恢复出帧 → 清计数，后续断流重新从 1 开始
                if (firstFrameAt > 0 && f.pendingRetries > 0 &&
                    now - f.lastStallRecoverTime > 30_000L) {
                    f.pendingRetries = 0
                }
                return
            }

            val stallDetail = if (firstFrameAt > 0) {
                "分析流连续 ${stallMs}ms 无新帧"
            } else {
                "绑定后 ${stallMs}ms 仍无首帧"
            }
            val recoverAt = System.currentTimeMillis()
            if (recoverAt - f.lastStallRecoverTime < 5_000L) return  // 防抖
            f.lastStallRecoverTime = recoverAt
            // pendingRetries counts the recovery attempts in the current stall run. It returns to
            // 0 only after frames have flowed again for 30 s past the last recovery.
            val attempt = ++f.pendingRetries
            val provider = f.cameraProvider ?: return

            val recMsg = "帧流中断，第 $attempt 次自动恢复：$stallDetail recording=${f.isRecording.get()} hd=${f.builtinHdRecording} frames=${f.failureCount}"
            Logger.debug("CAM", "UsbCameraFragment.recoverBuiltInFrameStall", recMsg)
            // A running recording is stopped first, because the rebind below replaces the use
            // cases it records from.
            if (f.builtInRecording != null || f.isRecording.get()) {
                try { f.stopBuiltInRecording() } catch (_: Throwable) {}
            }
            // Zeroing elapsedStart and moving bindStartMs to now makes the next check apply the 6
            // s first-frame allowance again.
            f.elapsedStart = 0L
            f.bindStartMs = recoverAt
            // The steps run in order: analysis stops, the use cases are released and bound again
            // in idle mode, and scheduleRetry re-arms the monitor 1 s out. A throw at any step is
            // only logged and still counts as an attempt.
            try { f.disconnectCamera(); try { f.camera2?.clearAnalyzer() } catch (_: Throwable) {}; provider.g(); f.bindUseCases(provider, false); f.scheduleRetry() }
            catch (e: Throwable) { Logger.debug("CAM", "UsbCameraFragment.recoverBuiltInFrameStall", "重绑失败: ${e.javaClass.simpleName}: ${e.message}") }
            // bindUseCases inside the try sets frameCheckActive, which is the same flag as
            // connectPending, so disarming has to come after it. From the third attempt on, the
            // check stays off and the user is told to reopen the camera.
            if (f.pendingRetries >= 3) {
                f.connectPending = false
                f.mainHandler.removeCallbacks(f.autoHideTask)
                if (f.binding != null) f.showToast(Toast.LENGTH_LONG, "相机画面中断，请关闭后重新打开摄像头")
            }
        }

        /**
         * Handles the USB camera's close callback. Without a view it only resets the flags. With a
         * view it returns early when nothing was open, connecting or waiting to reopen, so a
         * repeated close event after the reset does nothing.
         */
        fun handleCameraClosed(f: UsbCameraFragment) {
            f.closeRequested = false
            f.mainHandler.removeCallbacks(f.hideOverlayTask)
            val b = f.binding
            if (b == null) {
                // 界面不存在时只重置状态
                f.cameraOpened = false
                usbOpenInFlight = false
                f.usbCleanupPending = false
                f.usbConnecting = false
                f.mainHandler.removeCallbacks(f.detachRunnable)
                f.currentFilePath = null
                if (f.isRecording.get()) { f.isRecording.set(false) }
                return
            }
            if (!f.cameraOpened && !f.usbConnecting && f.cameraMode == ConnectionMode.NONE && !f.reopenPending) return

            Logger.debug("CAM", "UsbCameraFragment.CLOSED", "USB 相机关闭 opened=${f.cameraOpened} connecting=${f.usbConnecting} mode=${f.cameraMode.name} pendingReopen=${f.reopenPending}")
            f.cameraOpened = false
            f.usbConnected = false
            usbOpenInFlight = false
            f.usbCleanupPending = false
            f.healthy = false
            f.capturing = false
            f.lastFrameTime = 0L
            f.stopKeepAliveService()
            f.softResetCount = 0
            f.frameReceived = false
            f.reconnectAttempts = 0
            f.mainHandler.removeCallbacks(f.watchdogTask)
            f.mainHandler.removeCallbacks(f.clearMessageRunnable)
            f.mainHandler.removeCallbacks(f.hideMessageRunnable)
            f.mainHandler.removeCallbacks(f.resetRunnable)
            f.mainHandler.removeCallbacks(f.postRecoveryTask)
            f.resetCount = 0
            f.resetControls()

            // An open recording is stopped before the mode changes.
            if (f.isRecording.get()) f.stopUsbRecording()

            if (f.cameraMode == ConnectionMode.BUILTIN) {
                // 内置相机：只清理重连任务，不切换模式
                f.reopenPending = false
                f.mainHandler.removeCallbacks(f.cameraReadyTask)
                f.mainHandler.removeCallbacks(f.frameRunnable)
                return
            }

            f.cameraMode = ConnectionMode.NONE
            f.updateControls()
            // Without a pending reopen, the user goes back to the home tab and fullscreen ends.
            // With one, the camera tab stays.
            if (!f.reopenPending) f.restoreBottomNav()
            if (!f.reopenPending) {
                f.exitFullscreenMode()
                f.refreshUsbDevice()
                return
            }
            Logger.debug("CAM", "UsbCameraFragment.CLOSED", "pendingReopen=true，准备重连 preview=${f.previewWidth}x${f.previewHeight}@${f.frameRate}")
            // A reopen needs an attached device. With none, the pending flag is dropped instead of
            // posting a reopen that has nothing to open.
            val devices = f.engine.listDevices()
            if (devices.isEmpty()) {
                f.reopenPending = false
                f.refreshUsbDevice()
                return
            }
            // Any queued busy-retry reopen is dropped too, so only the reopen posted below
            // remains.
            f.mainHandler.removeCallbacks(f.frameRunnable)
            // Removing a queued reopen first keeps repeated close events from queuing more than
            // one (Handler.hasCallbacks needs API 29). The 600 ms delay runs before the reopen task.
            f.mainHandler.removeCallbacks(f.cameraReadyTask)
            f.mainHandler.postDelayed(f.cameraReadyTask, 600L)
        }

        /**
         * Starts a USB recording without waiting for it: the engine fields are filled on the
         * calling thread, and RecordingWorker does the encoder setup on engine.executor.
         * delayedStopPending marks a start in progress and rejects a second tap. It is set before
         * the engine checks, so failures there are reported through the session's onError.
         */
        @JvmStatic
        fun startUsbRecording(f: UsbCameraFragment, fileName: String? = null, enableAudio: Boolean = false) {
            if (!enableAudio) f.audioForced = false
            if (f.delayedStopPending) {
                f.showToast(0, "正在启动录制，请稍候…")
                return
            }
            // A null or blank fileName gives a generated path and no custom name. Otherwise the
            // name shapes the path and also becomes the watermark line.
            val filePath = if (!fileName.isNullOrBlank()) {
                app.camera.util.CameraUiUtils.createNamedVideoPath(f.requireContext(), fileName)
                } else {
                    app.camera.util.CameraUiUtils.createVideoFilePath(f.requireContext())
            }
            f.currentFilePath = filePath
            f.customFileName = if (!fileName.isNullOrBlank()) fileName else null
            f.elapsedMillis = System.currentTimeMillis()

            f.delayedStopPending = true
            f.mainHandler.removeCallbacks(f.delayedStopRunnable)
            f.mainHandler.postDelayed(f.delayedStopRunnable, 6000L)

            // recordAudio only produces this log line. The audio choice passed on to RecordSession
            // is enableAudio.
            if (f.recordAudio) {
                Logger.debug("CAM", "UsbCameraFragment.startUsbRecording", "检测到录音开关为开，但 USB 录制链已强制静音（音轨会破坏编码/封装状态）")
            }

            val context = f.requireContext()
            val watermarkEnabled = context.applicationContext
                .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("video_watermark", true)
            val mirror = f.isMirrored()
            val wmLine = f.customFileName
            // 录制帧钩子：水印与镜像
            val hop = RecordingOptions(watermarkEnabled, f, wmLine, mirror)
            Logger.debug("CAM", "UsbCameraFragment.startUsbRecording", "录制帧钩子 水印=$watermarkEnabled 镜像=$mirror 单号=${Logger.formatCode(wmLine)}")

            val engine = f.engine
            val finalFile = File(filePath)
            val callbacks = RecordSession(f, wmLine, enableAudio)
            val pw = engine.frameWidth; val ph = engine.frameHeight
            // The recording needs an open camera with a known frame size and no recording already
            // running on the engine.
            if (!engine.cameraOpened || pw <= 0 || ph <= 0) { callbacks.onError("camera not opened"); return }
            if (engine.recording) { callbacks.onError("already recording"); return }
            engine.outputFile = finalFile
            // RecordSession is installed as engine.recordingOptions and RecordingOptions as
            // engine.session, so the names cross over.
            engine.recordingOptions = callbacks
            engine.session = hop
            // The output size and the queued callbacks from any earlier recording are cleared
            // before the worker picks new ones.
            engine.outputWidth = 0; engine.outputHeight = 0
            engine.pendingCallbacks.clear()
            // 候选编码尺寸：原生分辨率（800 万像素及以上降到 2560x1440），再按宽度 1920/1600/1440/1280 缩放
            val widthTiers = java.util.ArrayList<Pair<Int, Int>>()
            val origPixels = pw.toLong() * ph.toLong()
            if (origPixels >= 8_000_000L) { widthTiers.add(Pair(2560, 1440)); }
            else { widthTiers.add(Pair(pw, ph)); }
            val t1920 = UvcEngine.computeScaledSize(pw, ph, 1920); if (t1920 !in widthTiers) widthTiers.add(t1920)
            val t1600 = UvcEngine.computeScaledSize(pw, ph, 1600); if (t1600 !in widthTiers) widthTiers.add(t1600)
            val t1440 = UvcEngine.computeScaledSize(pw, ph, 1440); if (t1440 !in widthTiers) widthTiers.add(t1440)
            val t1280 = UvcEngine.computeScaledSize(pw, ph, 1280); if (t1280 !in widthTiers) widthTiers.add(t1280)
            engine.executor.execute(
                app.uvc.RecordingWorker(
                    engine,
                    widthTiers,
                    pw,
                    ph,
                    finalFile,
                    callbacks
                )
            )
        }

        /**
         * A null map, or no sizes for the format, gives "none". Otherwise the sizes are joined
         * with commas through ValueFormatter; the empty appends add nothing.
         */
        fun formatOutputSizes(map: StreamConfigurationMap?, format: Int): String {
            val sizes = map?.getOutputSizes(format) ?: return "none"
            val fmt = ValueFormatter(8)
            return buildString {
                append("")
                sizes.forEachIndexed { index, size ->
                    if (index > 0) append(",")
                    append(fmt(size))
                }
                append("")
            }
        }

        /** 为内置相机构建 1920x1080 的图像分析用例并挂上扫码分析器 */
        @JvmStatic
        fun createImageAnalysis(fragment: UsbCameraFragment, rotation: Int): ImageAnalysis? {
            // Returns null while no barcode scanner exists, which sends bindUseCases to the binds
            // without analysis. The analyzer runs on the shared analysis executor, and the use
            // case is kept in camera2 so later clearAnalyzer calls can reach it.
            val processor = fragment.barcodeScanner ?: return null
            val selection = ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build()
            // Backpressure strategy 0 is CameraX's keep-only-latest, so a slow scanner skips
            // frames instead of queueing them.
            val analysis = ImageAnalysis.Builder().setResolutionSelector(selection)
                .setTargetRotation(rotation).setBackpressureStrategy(0).build()
            val executor = fragment.analysisExecutorLazy.value
            val analyzer = FrameAnalyzer(0, fragment, processor)
            analysis.setAnalyzer(executor, CallbackDispatcher(analyzer, 29))
            fragment.camera2 = analysis
            return analysis
        }

        /**
         * Tiers 2 and 3 both map to UHD. Any other index, including a negative one, maps to HD.
         */
        @JvmStatic
        fun qualityForTier(tier: Int): Quality {
            return when (tier) {
                0 -> Quality.HD
                1 -> Quality.FHD
                2 -> Quality.UHD
                3 -> Quality.UHD
                else -> Quality.HD
            }
        }
    }

    /** 按预览容器宽高比在帧内居中裁剪，再按旋转角度换算回帧坐标 */
    fun computeCropRect(vw: Int, vh: Int, deg: Int): Rect {
        // Example: container 1000x1000 and frame 1920x1080 at 0 degrees. The frame is wider than
        // 1:1, so the crop width is 1080 and the rect is (420, 0, 1500, 1080). For 90 and 270 the
        // crop is computed on the swapped size and then mapped back into unrotated frame
        // coordinates. Before layout, or with any zero size, the whole frame is returned. binding
        // must exist.
        val normalized = deg % 360
        val width = binding!!.previewContainer.width
        val height = binding!!.previewContainer.height
        if (width > 0 && height > 0 && vw > 0 && vh > 0) {
            val halfTurn = normalized % 180
            val rotatedVw = if (halfTurn == 90) vh else vw
            val rotatedVh = if (halfTurn == 90) vw else vh
            val ar = width.toDouble() / height
            val rect = if (rotatedVw.toDouble() / rotatedVh > ar) {
                val bw = (rotatedVh * ar).toInt()
                Rect((rotatedVw - bw) / 2, 0, (rotatedVw + bw) / 2, rotatedVh)
            } else {
                val bh = (rotatedVw / ar).toInt()
                Rect(0, (rotatedVh - bh) / 2, rotatedVw, (rotatedVh + bh) / 2)
            }
            return when (normalized) {
                90 -> Rect(rect.top, vh - rect.right, rect.bottom, vh - rect.left)
                180 -> Rect(vw - rect.right, vh - rect.bottom, vw - rect.left, vh - rect.top)
                270 -> Rect(vw - rect.bottom, rect.left, vw - rect.top, rect.right)
                else -> rect
            }
        }
        return Rect(0, 0, vw, vh)
    }

    /**
     * tag is the file name of a new recording, where blank means a generated name. It is not used
     * when stopping.
     */
    fun toggleRecording(tag: String) {
        if (isActionBlocked("录制")) {
            return
        }
        // Branches key on the enum ordinal, so reordering ConnectionMode entries changes which
        // branch runs. isRecording decides between stop and start.
        when (cameraMode.ordinal) {
            0 -> {
                showToast(0, getString(R.string.camera_not_connected_toast))
            }
            2 -> {
                if (isRecording.get()) {
                    stopBuiltinRecording()
                    return
                }
                startBuiltinRecording(tag)
            }
            1 -> {
                if (isRecording.get()) {
                    stopUsbRecording()
                    return
                }
                startUsbRecording(this, tag)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Connects the first attached USB camera. A pending permission request or an open already in
     * flight ends the call silently. Then a manual reset clears the hardware counters, followed by
     * checks for the replug state, the licence, an existing connection, device presence and the
     * model licence. Without permission, the connect continues in the permission receiver.
     */
    fun connectUsbCamera() {
        if (usbPermissionPending) {
            return
        }
        if (UsbOpenTracker.isOpenInFlight()) {
            Logger.d("CAM", "UsbCameraFragment.connectUsbCamera", "单飞拦截：已有 open 在途，忽略本次连接请求")
            return
        }
        // reconnect(true) sets hardwareGateClosed, so a manual connect lands here. It clears the
        // counters and hardwareWarned, the flag that makes autoConnect skip.
        if (hardwareGateClosed) {
            hardwareGateClosed = false
            connectAttempts = 0
            reconnectCount = 0
            lastStallRecoverTime = 0L
            hardwareWarned = false
            Logger.d("CAM", "UsbCameraFragment.manualConnect", "手动连接复位硬件问题门闩，重新尝试打开")
        }
        if (replugRequired) {
            showToast(1, "摄像头连接异常，请拔下并重新插入 USB 摄像头")
            return
        }
        if (isActionBlocked("连接摄像头")) {
            return
        }
        // engine.isCameraOpened is read inside runCatching, so a throw counts as not open.
        if (cameraOpened || cameraMode == ConnectionMode.USB ||
            runCatching { engine.isCameraOpened }.getOrDefault(false)
        ) {
            showToast(0, "USB 摄像头已连接")
            return
        }
        val list = engine.getDeviceList()
        if (list.isEmpty()) {
            showToast(0, getString(R.string.usb_no_device_found))
            playReconnectBeep()
            return
        }
        // A queued automatic reopen is dropped so it cannot race this manual connect.
        mainHandler.removeCallbacks(cameraReadyTask)
        reconnectScheduled = false
        // The phone camera is released first so the mode is free for USB.
        if (cameraMode == ConnectionMode.BUILTIN) {
            releaseBuiltinCamera(false)
        }
        // Only the first device from getDeviceList is used. Its product name and hex product id
        // must be licensed.
        val device = list.first()
        val productName = runCatching { device.productName }.getOrNull()
        val pidHex = productIdHex(device)
        if (!AuthManager.isModelAllowed(requireContext(), productName, pidHex)) {
            val vidHex = vendorIdHex(device)
            val allowed = AuthManager.describeAllowed(requireContext())
            Logger.d(
                "AUTH", "UsbCameraFragment.connectUsbCamera",
                "摄像头型号未授权 product=$productName pidHex=$pidHex vidHex=$vidHex allowed=$allowed"
            )
            showToast(1, getString(R.string.usb_model_not_authorized))
            playReconnectBeep()
            return
        }
        val deviceClass = device.deviceClass
        val deviceSubclass = device.deviceSubclass
        val deviceProtocol = device.deviceProtocol
        val interfaceCount = device.interfaceCount
        val ifaceClasses = (0 until interfaceCount).joinToString(",") {
            device.getInterface(it).interfaceClass.toString()
        }
        Logger.d(
            "CAM", "UsbCameraFragment.connectUsbCamera",
            "设备详情 deviceClass=$deviceClass/$deviceSubclass/$deviceProtocol ifaceClasses=$ifaceClasses"
        )
        Logger.d(
            "CAM", "UsbCameraFragment.connectUsbCamera",
            "发起打开 device=${device.deviceName} vid=${vendorIdHex(device)} pid=$pidHex"
        )
        // connectAction is the step that opens the device. It runs now when permission is already
        // held or UsbManager is missing, and otherwise after the permission result.
        val connectAction = DeferredCallback(4, this, device)
        val manager = requireContext().getSystemService(Context.USB_SERVICE) as? UsbManager
        if (manager == null) {
            Logger.d("CAM", "UsbCameraFragment.ensureUsbPermission", "UsbManager 获取失败，跳过预授权直接连接")
            connectAction.run()
            return
        }
        if (manager.hasPermission(device)) {
            Logger.d(
                "CAM", "UsbCameraFragment.ensureUsbPermission",
                "已有 USB 权限，直接连接 device=" + device.deviceName
            )
            connectAction.run()
            return
        }
        // usbPermissionPending blocks further connects until the receiver clears it, and the
        // spinner shows while waiting.
        unregisterUsbPermissionReceiver()
        usbPermissionPending = true
        val currentBinding = binding
        if (currentBinding != null) {
            currentBinding.connectingProgress.visibility = View.VISIBLE
            activity?.findViewById<View>(R.id.btnConfig)?.isEnabled = false
            refreshConnectingUi()
        }
        requestUsbPermission(device, 1, connectAction)
    }

    /**
     * Posts a new UsbCameraTask 26 instance, so removing hideOverlayHintTask does not cancel it.
     */
    fun postDelayedRefresh() {
        if (binding == null) {
            return
        }
        mainHandler.postDelayed(UsbCameraTask(this, 26), 500L)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That is swallowed, and the reference is dropped in every case.
     */
    fun unregisterUsbPermissionReceiver() {
        val receiver = usbPermissionReceiver
        if (receiver != null) {
            try {
                requireContext().unregisterReceiver(receiver)
            } catch (e: Throwable) {
                // 未注册或已注销时忽略
            }
        }
        usbPermissionReceiver = null
    }

    /**
     * The result is truncated, not rounded: 16 dp at density 2.625 gives 42 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /** 未激活或授权受限时显示授权横幅 */
    fun updateAuthBanner() {
        // restricted is true when there is no activation code, when auth_restricted is set, or
        // when AuthManager reports the app as not activated. The banner shows only while
        // restricted and a camera is active, and applyAuthRestriction gets the same flag.
        val currentBinding = binding ?: return
        val code = AuthManager.getActivationCode(requireContext())
        val restricted: Boolean
        if (code != null && !code.isBlank()) {
            restricted = if (!requireContext().applicationContext.getSharedPreferences("galneto_auth", 0)
                    .getBoolean("auth_restricted", false)
            ) {
                !AuthManager.isActivated(requireContext())
            } else {
                true
            }
        } else {
            restricted = true
        }
        currentBinding.authBanner.visibility =
            if (!restricted || cameraMode == ConnectionMode.NONE) View.GONE else View.VISIBLE
        applyAuthRestriction(restricted)
    }

    /**
     * Switches to the phone camera. This is refused while recording. Without CAMERA permission (0
     * is PERMISSION_GRANTED) it only launches the request, and the result callback carries on. The
     * mode becomes BUILTIN before the provider future completes; RunnableDispatcher kind 3 then
     * runs on the main executor.
     */
    fun switchToBuiltinCamera() {
        if (isRecording.get()) {
            showToast(0, getString(R.string.switch_camera_while_recording))
            return
        }
        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") != 0) {
            primaryLauncher.launch("android.permission.CAMERA")
            return
        }
        // A phone camera that is already bound is unbound so the new bind starts clean.
        if (cameraMode == ConnectionMode.BUILTIN) {
            try {
                camera2?.clearAnalyzer()
            } catch (e: Throwable) {
            }
            try {
                cameraProvider?.unbindAll()
            } catch (e: Throwable) {
            }
        }
        recoveryStage = 0
        lastPreviewMillis = 0L
        binding!!.statusPanel.visibility = View.GONE
        reconnectScheduled = false
        mainHandler.removeCallbacks(cameraReadyTask)
        // An open USB camera is closed. Its close callback then sees BUILTIN and keeps the mode.
        if (cameraOpened) {
            engine.closeCamera()
        }
        binding!!.previewTexture.visibility = View.VISIBLE
        cameraMode = ConnectionMode.BUILTIN
        updateModeUi()
        updateControls()
        val context = requireContext()
        val future = CameraUiUtils.getCameraProvider(context)
        future.addListener(RunnableDispatcher(this, future, context, 3), ContextCompat.getMainExecutor(context))
    }

    /**
     * The colour is white (-1) when HD is on and the other colour when it is off. The icon, tint
     * and text all follow builtinHdRecording.
     */
    fun updateHdButton() {
        val button = binding?.hdButton ?: return
        val enabled = builtinHdRecording
        val color = if (enabled) -1 else -6381922
        button.setIconResource(if (enabled) R.drawable.ic_hd_on else R.drawable.ic_hd_off)
        button.iconTint = ColorStateList.valueOf(color)
        button.setTextColor(color)
    }

    /** hdButton: the phone camera's HD recording on or off, stored and applied by binding the camera again. */
    fun toggleHdRecording() {
        // Ignored while recording, because a rebind replaces the bound use cases. rebindCamera
        // does nothing outside phone-camera mode, so outside it the new value is only stored.
        if (isRecording.get()) return
        builtinHdRecording = !builtinHdRecording
        requireContext().applicationContext.getSharedPreferences("galneto_settings", 0).edit()
            .putBoolean("builtin_hd_recording", builtinHdRecording).apply()
        updateHdButton()
        rebindCamera()
    }

    /** 进入全屏预览；silent 为 true 时不提示无法进入的原因 */
    fun enterFullscreen(silent: Boolean) {
        // Enters fullscreen. It is refused with no camera, and during a recording on the phone
        // camera. It stores the preference, swaps control sets, forces landscape, hides the system
        // bars, switches to the column layout and enables the back callback. UsbCameraTask 19 to
        // 22 are follow-ups posted after layout; 21 is posted only for the phone camera.
        if (cameraMode == ConnectionMode.NONE) {
            if (!silent) {
                showToast(0, getString(R.string.camera_not_connected_toast))
            }
            return
        }
        if (cameraMode == ConnectionMode.BUILTIN && isRecording.get()) {
            if (!silent) {
                showToast(0, "录制中无法切换全屏，请先停止录制")
            }
            return
        }
        fullscreenPreferred = true
        requireContext().applicationContext.getSharedPreferences("galneto_settings", 0).edit()
            .putBoolean("fullscreen_preferred", true).apply()
        binding!!.fullscreenControls.visibility = View.VISIBLE
        // The controls lock while recording or while a capture is running.
        setControlsLocked(isRecording.get() || capturing)
        CameraUiUtils.setEnabledRecursive(binding!!.fullscreenControls, !isRecording.get() && !capturing)
        binding!!.normalControls.visibility = View.GONE
        // 0 = 横屏
        activity?.requestedOrientation = 0
        setImmersive(true)
        applyFullscreenLayout(true)
        binding!!.fullscreenButton.text = getString(R.string.fullscreen_exit)
        backPressCallback?.isEnabled = true
        binding?.recordingIndicator?.visibility = if (isRecording.get()) View.VISIBLE else View.GONE
        binding?.settingsPanel?.visibility = View.GONE
        val statusBinding = binding
        if (statusBinding != null) {
            statusBinding.fullscreenStatusBar.visibility = View.VISIBLE
            // registerReceiver with a null receiver returns the current sticky battery intent
            // without registering anything, which gives an immediate reading.
            val batteryIntent = runCatching {
                requireContext().registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
            }.getOrNull()
            if (batteryIntent != null) {
                updateBatteryLevel(batteryIntent)
            }
            // The battery receiver is registered once. Later calls skip registration until
            // hideStatusBanner unregisters it.
            if (!batteryReceiverRegistered) {
                try {
                    ReceiverCompat.registerReceiver(
                        requireContext(), batteryReceiver,
                        IntentFilter("android.intent.action.BATTERY_CHANGED"),
                        Context.RECEIVER_NOT_EXPORTED
                    )
                    batteryReceiverRegistered = true
                } catch (e: Throwable) {
                }
            }
            updateClock()
            mainHandler.removeCallbacks(clockTask)
            mainHandler.postDelayed(clockTask, 1000L)
        }
        updatePreviewLayout()
        binding!!.statusPanel.post(UsbCameraTask(this, 19))
        mainHandler.postDelayed(UsbCameraTask(this, 20), 500L)
        if (cameraMode == ConnectionMode.BUILTIN) {
            mainHandler.postDelayed(UsbCameraTask(this, 21), 600L)
        }
        mainHandler.postDelayed(UsbCameraTask(this, 22), 700L)
        updateAuthBanner()
        // The bottom navigation is hidden only when the host activity is a CameraHost.
        val host = activity as? CameraHost
        if (host != null) {
            (host as MainActivity).bottomNav.visibility = View.GONE
        }
    }

    /** 按用例当前分辨率与相对旋转角度更新帧宽高 */
    fun updateFrameSize(useCase: CameraUseCase) {
        // Example: 1920x1080 at 90 degrees gives frameWidth 1080 and frameHeight 1920. Nothing
        // changes until the use case has both a camera and a resolution.
        val camera = useCase.getBoundCamera()
        val size = useCase.getAttachedResolution()
        val info = if (camera != null && size != null) {
            val rect = useCase.cropRect ?: Rect(0, 0, size.width, size.height)
            val rotation = useCase.getRelativeRotation(camera, false)
            UseCaseResolution(rotation, rect, size)
        } else {
            null
        }
        if (info == null) {
            return
        }
        val details = info.details as ResolutionDetails
        val resolution = details.resolution
        val rotation = details.rotationDegrees
        frameWidth = if (rotation != 90 && rotation != 270) resolution.width else resolution.height
        frameHeight = if (rotation != 90 && rotation != 270) resolution.height else resolution.width
    }

    /** 用当前预览画面覆盖一张静态图 */
    fun freezePreviewFrame() {
        // TextureView.getBitmap returns null before the surface exists, in which case nothing is
        // shown.
        val currentBinding = binding ?: return
        val bitmap = currentBinding.previewTexture.bitmap ?: return
        val frozen = currentBinding.freezeFrame
        frozen.setImageBitmap(bitmap)
        frozen.alpha = 1.0f
        frozen.visibility = View.VISIBLE
    }

    /**
     * Runs once a second through clockTask while fullscreen.
     */
    fun updateClock() {
        binding?.clockText?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    }

    fun getExecutor(): ExecutorService {
        return executorLazy.value
    }

    fun updateModeLabel() {
        if (binding == null) {
            return
        }
        val isVideo = captureMode != CaptureMode.PHOTO
        binding!!.modeLabel.text = getString(if (isVideo) R.string.mode_label_video else R.string.mode_label_photo)
    }

    fun isInitializedForMode(): Boolean {
        if (cameraMode == ConnectionMode.BUILTIN) {
            return builtinInitialized
        }
        return usbInitialized
    }

    /** 按预览视图的实际尺寸和相机分辨率调整扫码框边长 */
    fun updateScanFrame() {
        // Example: phone camera, view 1080x1920, preview 1920x1080. The fit scale of 0.5625 gives
        // 1080x607.5 and a side of 486. USB fills the view, so the same view gives a side of 864.
        // The method returns early with no camera, an unlaid view, a USB stream without a frame
        // size, or show_scan_frame off.
        val b = binding ?: return
        val frame = b.scanFrame
        if (cameraMode == ConnectionMode.NONE) return
        // 预览视图：内置=previewView，USB=usbPreview
        val view = if (cameraMode == ConnectionMode.BUILTIN) b.previewView else b.usbPreview
        val vw = view.width
        val vh = view.height
        if (vw <= 0 || vh <= 0) return
        // 内置: fit scale = min(vw/fw, vh/fh)
        // USB: 铺满 = max(vw/fw, vh/fh)
        val (fw, fh, mode) = when (cameraMode) {
            ConnectionMode.BUILTIN -> Triple(previewWidth.toFloat(), previewHeight.toFloat(), 0)
            ConnectionMode.USB ->
                if (frameWidth > 0 && frameHeight > 0) Triple(frameWidth.toFloat(), frameHeight.toFloat(), 1) else return
            else -> return
        }
        // mode: 0=fit 1=铺满
        val sx = vw / fw
        val sy = vh / fh
        val s = (if (mode == 1) max(sx, sy) else min(sx, sy))
        val disp_w = if (mode == 1) vw.toFloat() else fw * s
        val disp_h = if (mode == 1) vh.toFloat() else fh * s
        // 设置页「扫码框」开关，默认打开
        val ctx = requireContext()
        val sp = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
        if (!sp.getBoolean("show_scan_frame", true)) return
        // 扫码框边长：显示区域短边的 80%
        val side = (min(disp_w, disp_h) * 0.8F).toInt()
        if (side <= 0) return
        val lp = frame.layoutParams
        // Layout params are only reassigned on change, so an unchanged size does not trigger
        // another layout pass.
        if (lp.width != side || lp.height != side) {
            lp.width = side
            lp.height = side
            frame.layoutParams = lp
        }
    }

    /** 更新状态栏与全屏状态栏的文字及名称 */
    fun updateStatusText(statusText: String) {
        // 名称超过 20 字截断加省略号；为空或空白时隐藏
        val okName = customFileName?.takeIf { it.isNotBlank() }?.let {
            if (it.length > 20) it.take(20) + "…" else it
        }
        // Example: a 25-character name shows as its first 20 characters plus an ellipsis. The same
        // text goes to the normal and the fullscreen bars.
        binding?.apply {
            if (okName != null) {
                tvOkName.text = okName
                tvOkName.visibility = View.VISIBLE
            } else {
                tvOkName.visibility = View.GONE
            }
            tvStatus.text = statusText
            // 全屏同样
            if (okName != null) {
                tvFullOkName.text = okName
                tvFullOkName.visibility = View.VISIBLE
            } else {
                tvFullOkName.visibility = View.GONE
            }
            tvFullStatus.text = statusText
        }
    }

    /** USB 摄像头断开：清理状态与定时任务，之前在用时提示并恢复界面 */
    fun handleUsbDetached(reason: String?) {
        // Handles a physical unplug, and the stall path that reuses it. builtInActive is cleared
        // first; without a view only the flags reset. Posted USB tasks are removed and the session
        // flags cleared. Only a session that was USB or still connecting gets the toast, the UI
        // reset and mode NONE.
        builtInActive = false
        if (binding == null) {
            cameraOpened = false; usbConnecting = false; usbOpenInFlight = false; usbCleanupPending = false
            return
        }
        // Read before usbConnecting is cleared below. Otherwise a built-in session would look
        // inactive.
        val wasConnected = cameraMode == ConnectionMode.USB || usbConnecting
        Logger.d("CAM", "UsbCameraFragment.detach", "USB 设备物理拔出 wasActive=$wasConnected")
        mainHandler.removeCallbacks(autoStartTask)
        mainHandler.removeCallbacks(connectCameraTask)
        mainHandler.removeCallbacks(hideControlsTask)
        mainHandler.removeCallbacks(clearMessageRunnable)
        mainHandler.removeCallbacks(clearConnectMessageRunnable)
        mainHandler.removeCallbacks(resetButtonRunnable)
        mainHandler.removeCallbacks(timerRunnable)
        reopenPending = false
        usbOpenInFlight = false
        usbCleanupPending = false; backgroundKeepAlive = false
        healthy = false; capturing = false; cameraOpened = false; usbConnecting = false; lastFrameTime = 0L
        stopKeepAliveService()
        postRetryCount = 0; audioEnabled = false; softResetCount = 0
        if (wasConnected) {
            exitFullscreenMode()
            if (isRecording.get()) {
                // 录制中：先停止录制，3s 后再执行 detachRunnable
                stopUsbRecording()
                mainHandler.removeCallbacks(detachRunnable)
                mainHandler.postDelayed(detachRunnable, 3000L)
                showToast(1, "USB 摄像头已断开，正在保存录制…")
            } else {
                // A given reason is always shown. With no reason, the default disconnect text
                // shows unless hardwareWarned means the user was already told.
                val msg = reason ?: if (hardwareWarned) null else "USB 摄像头已断开"
                msg?.let { showToast(1, it) }
            }
            resetControls()
            cameraMode = ConnectionMode.NONE
            updateControls()
            restoreBottomNav()
        }
        refreshUsbDevice()
    }

    /** 按设置的标签序号刷新标签按钮文字 */
    fun updateTagButton() {
        // tag_index 1 selects the second label. Any other value, including the default 0, selects
        // the first.
        if (binding == null) return
        val ctx = requireContext()
        val firstTag = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .getInt("tag_index", 0) != 1
        binding!!.btnTag.text = getString(if (firstTag) R.string.tag_first else R.string.tag_second)
    }

    /** 看门狗判定流冻死：逐级降低分辨率并断开，之后软复位或提示用户拔插 */
    fun onWatchdogStall(frameCount: Int, reason: String) {
        // Recovery ladder for a frozen USB stream. Example for a device not on the whitelist,
        // running at 1920x1080: stage 0 becomes 1 and the native default size is stored; the next
        // stall gives stage 2 and 1280x720@30; later stalls give 3, 4 and 5, and at 5
        // maxStallStage ends the soft resets. A stream already at 720P skips stage 1. Whitelisted
        // devices stop at 3.
        if (isRecording.get()) {
            // 录制中只记下原因，录制收尾后再处理
            if (pendingStallReason == null) {
                pendingStallReason = reason
                Logger.d("CAM", "UsbCameraFragment.watchdog",
                    "${reason}：录制进行中，恢复挂起（不重置相机，避免掐断录制收尾），录制收敛后补做")
            }
            return
        }
        val ctx = context
        val width = previewWidth
        val height = previewHeight
        if (recoveryStage == 0 && (width > 1280 || height > 720)) {
            recoveryStage = 1
            if (ctx != null) {
                // commit writes the flag to disk before returning, so it is kept even if the
                // process ends before the next connect.
                ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("usb_force_default_size", true).commit()
            }
            engine.useDefaultSize()
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：${width}x${height} 起流冻死，下次重连改用 native 默认档（已同步持久化 forceDefaultSize）")
        } else if (recoveryStage <= 1) {
            recoveryStage = 2
            if (ctx != null) {
                ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("usb_force_default_size", false).commit()
            }
            engine.useLowBandwidth()
            previewWidth = 1280
            previewHeight = 720
            previewFps = 30
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：native 默认档 ${width}x${height} 仍冻死，强制 720P 低带宽重连")
        } else {
            recoveryStage++
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：720P 低带宽仍冻死（第 ${recoveryStage - 2} 次，stage=${recoveryStage}）")
        }
        // vendorId and productId are the values stored by the last openUsbDevice.
        val whitelisted = isWhitelistedDevice(vendorId, productId)
        val limit = if (whitelisted) 3 else maxStallStage
        val exhausted = recoveryStage >= limit
        val message = when {
            exhausted && whitelisted -> "此摄像头与您的手机不兼容"
            exhausted -> "摄像头连接异常，请拔下并重新插入 USB 摄像头"
            recoveryStage == 1 -> "连接超时，已自动切换为默认分辨率，正在尝试自动恢复…"
            recoveryStage == 2 -> "连接超时，已自动降低分辨率保证流畅，正在尝试自动恢复…"
            else -> "摄像头连接异常，正在尝试自动恢复…"
        }
        val windowMs = stallWindowMs
        Logger.d("CAM", "UsbCameraFragment.awaitingReplug",
            "死流保守收敛（${reason}：${windowMs}ms 内仅 ${frameCount} 帧（${width}x${height}），流冻死/掉线，停止重连）：不重启应用，等待用户拔插恢复")
        // handleUsbDetached resets the session and shows the message. builtInActive is set
        // afterwards because handleUsbDetached clears it; while it is true, autoConnect skips.
        handleUsbDetached(message)
        builtInActive = true
        refreshUsbDevice()
        if (exhausted) {
            if (!whitelisted) {
                Logger.d("CAM", "UsbCameraFragment.watchdog",
                    "720P 低带宽连续冻死达上限（stage=${recoveryStage}），放弃软复位，请用户物理拔插")
                return
            }
            // MJPEG entries are counted only for the log; -1 means the format query threw.
            val mjpegCount = runCatching {
                engine.getSupportedFormats().count { it.type == mjpegFormatType }
            }.getOrDefault(-1)
            val vid = "%04X".format(vendorId)
            val pid = "%04X".format(productId)
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "已知不兼容组合：brand=${Build.BRAND} model=${Build.MODEL} hardware=${Build.HARDWARE} platform=${Build.DEVICE} VID=0x${vid} PID=0x${pid} MJPEG档位数=${mjpegCount}，放弃软复位，提示「此摄像头与您的手机不兼容」")
        } else if (!softResetInProgress) {
            // A soft reset needs the device still listed; with none, the stall is treated as a
            // real unplug. softResetInProgress stops a second stall from starting another reset
            // while CameraActionRunnable runs on ioExecutor.
            val ctx1 = context ?: return
            val device: UsbDevice? = engine.getDeviceList().firstOrNull()
            if (device == null) {
                Logger.d("CAM", "UsbCameraFragment.softReset",
                    "${reason}：设备已不在列表（真物理拔出），不软复位")
                return
            }
            softResetInProgress = true
            softResetStep = 0
            ioExecutor.execute(CameraActionRunnable(ctx1, device, this, reason, 0))
        }
    }

    /** 结束连接中状态：隐藏加载视图并恢复设置按钮 */
    fun resetControls() {
        // Clearing usbConnecting here is what the "if (usbConnecting) resetControls()" guards in
        // openUsbDevice rely on for cleanup.
        mainHandler.removeCallbacks(hideControlsTask)
        usbConnecting = false
        binding?.loadingView?.visibility = View.GONE
        activity?.findViewById<View>(R.id.btnConfig)?.isEnabled = true
    }

    /** 恢复底部导航到首页 */
    fun restoreBottomNav() {
        // Acts only while the camera item is selected: it switches to the home fragment, shows the
        // navigation bar and refreshes the home status.
        val activity = activity as? MainActivity ?: return
        if (activity.bottomNav.selectedItemId == R.id.navigation_camera) {
            val home = activity.homeFragment
            activity.showFragment(home)
            activity.bottomNav.visibility = View.VISIBLE
            home.updateStatus()
        }
    }

    /** 底部导航停在相机页时切换显示 cameraFragment */
    fun openHomeTab() {
        val activity = activity as? MainActivity ?: return
        if (activity.bottomNav.selectedItemId == R.id.navigation_camera) {
            activity.showFragment(activity.cameraFragment)
        }
    }

    /** 在主线程刷新主界面的 USB 设备状态 */
    fun refreshUi() {
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.runOnUiThread {
            mainActivity.refreshUsbDevice()
        }
    }

    /** 录制实际开始时更新全部UI */
    fun onRecordStarted() {
        // Called once a recording has really started. elapsedMillis holds the time the start was
        // requested; it is used once for the latency sample and then zeroed, so a repeated call
        // records no second sample.
        val recStartMs = System.currentTimeMillis()
        isRecording.set(true)
        // connectAttempts serves as the session number in the log and is copied by showMessage.
        // openUsbDevice and onResume reset it.
        connectAttempts++
        Logger.d("VIDEO", "UsbCameraFragment.onRecordStarted", "录像开始 mode=${cameraMode} session=${connectAttempts} order=${Logger.formatName(customFileName)}")
        val uiSyncStart = System.currentTimeMillis()
        recordStartTime = System.currentTimeMillis()

        // 记录录制启动耗时
        val startT = elapsedMillis
        elapsedMillis = 0L
        if (startT > 0) {
            LatencyStats.recordStart(cameraMode.name, System.currentTimeMillis() - startT, true)
        }
        // 同一摄像头 15s 内有待完成的扫码事件时，补记扫码→录制的全链路耗时
        val camera = cameraMode.name
        val startedAt = recordStartTime
        // The pending scan is taken out under the lock, so only one recording can claim it. It
        // matches when its key starts with this mode's name followed by "-", the recording started
        // at or after confirmation, and its last update is under 15 s old. Example: confirmed at
        // t, updated at t+2 s, recording at t+5 s: it matches.
        val pending: LatencyEvent? = synchronized(LatencyStats.pendingLock) {
            val candidate = LatencyStats.pendingScan
            if (candidate != null && candidate.key.startsWith("$camera-", false) &&
                startedAt >= candidate.confirmMillis && startedAt - candidate.updatedMillis < 15000L) {
                LatencyStats.pendingScan = null
                candidate
            } else {
                null
            }
        }
        if (pending != null) {
            // Negative spans, for example after a clock change, are clamped to 0.
            var fullMs = startedAt - pending.startMillis
            if (fullMs < 0L) {
                fullMs = 0L
            }
            var confirmMs = startedAt - pending.confirmMillis
            if (confirmMs < 0L) {
                confirmMs = 0L
            }
            val entry = LatencyStats.entryFor(pending.key)
            entry.fullChainCount.incrementAndGet()
            entry.fullChainTotalMs.addAndGet(fullMs)
            // 原子更新最大值
            val maxMs = entry.fullChainMaxMs
            // The compare-and-set loop keeps the maximum correct when several threads add samples
            // at once.
            do {
                val current = maxMs.get()
                val next = if (fullMs > current) fullMs else current
            } while (!maxMs.compareAndSet(current, next))
            synchronized(LatencyStats.logLock) {
                LatencyStats.recentLog.addLast("${LatencyStats.timeFormat.format(Date())} ${pending.key} 全程=${fullMs}ms 确认→录制启动=${confirmMs}ms")
                // 只保留最近 20 条
                while (LatencyStats.recentLog.size > 20) {
                    LatencyStats.recentLog.removeFirst()
                }
            }
            LatencyStats.save()
        }
        // In fullscreen the timer shows and the indicator hides; outside fullscreen it is the
        // other way round.
        binding?.recordIndicator?.visibility = if (fullscreen) View.GONE else View.VISIBLE
        updateStatusText("00:00")
        binding?.tvTimer?.visibility = if (fullscreen) View.VISIBLE else View.GONE
        binding!!.btnRecord.text = getString(R.string.record_stop)
        setRecordButtonState(true)

        // 起录时暂停扫码，3s 后执行 resumeScanRunnable
        barcodeScanner?.isPaused = true
        Logger.d("SCAN", "UsbCameraFragment.onRecordStarted", "起录暂停扫码 3000ms ${barcodeScanner?.debugStatus()}")

        // The scan counters restart for each recording.
        scanFramesSubmitted = 0L
        lastScanDiagMillis = 0L
        scanFramesSeen = 0L
        mainHandler.removeCallbacks(resumeScanRunnable)
        mainHandler.postDelayed(resumeScanRunnable, 3000L)

        val uiSyncEnd = System.currentTimeMillis()
        updateControls()
        val beepStart = System.currentTimeMillis()
        playBeep(true)

        // The stall check starts with the recording, and onRecordStopped removes it.
        mainHandler.post(stallCheckTask)

        Logger.d("PERF", "UsbCameraFragment.onRecordStarted.分步",
            "auth=${uiSyncStart - recStartMs}ms 状态UI=${uiSyncEnd - uiSyncStart}ms syncModeUi=${beepStart - uiSyncEnd}ms beep+计时=${System.currentTimeMillis() - beepStart}ms"
        )

        // 强制最大录制时长
        val ctx = requireContext()
        // Example: the default of 3600 s gives 3,600,000 ms until maxDurationRunnable runs.
        val maxDurationSec = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .getInt("max_video_duration_sec", 3600)
        mainHandler.postDelayed(maxDurationRunnable, (maxDurationSec * 1000L))

        // 开启录制期间拍照时 1s 后执行
        if (ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("photo_during_recording", false)) {
            mainHandler.postDelayed(UsbCameraTask(this, 28), 1000)
        }
    }

    /**
     * Records with the phone camera in one of two ways. The CameraX recorder runs when no analysis
     * stream is bound or builtin_compat_record is set; otherwise a BuiltInFrameRecorder is fed
     * from the analysis frames. A recorder that is already running makes the call a no-op.
     */
    fun startBuiltInRecording(fileName: String?) {
        val provider = cameraProvider
        if (provider == null) {
            showToast(Toast.LENGTH_SHORT, "相机未就绪")
            return
        }
        val recorder = builtInRecording
        if (recorder != null && recorder.recording.get()) return
        // While isRecording is still set and a recorder object exists, the start is re-posted after
        // 300 ms with the same file name instead of running now.
        if (isRecording.get() && builtInRecording != null) {
            mainHandler.postDelayed(CameraTask(this, fileName, 1), 300L)
            return
        }
        val compatMode = requireContext().applicationContext
            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .getBoolean("builtin_compat_record", false)
        // CameraX VideoCapture path, used unless idle analysis frames can feed the recorder
        if (!cameraBound || compatMode) {
            Logger.d("VIDEO", "UsbCameraFragment.startBuiltInRecording",
                "内置相机录像开始 path=${Logger.formatPath(fileName)} mode=${if (compatMode) "compat" else if (cameraBound) "framefeed" else "camerax"}")
            // With HD on, the camera is bound again in record-only mode (preview and video) before
            // recording. If that throws, the idle bind is restored and the start fails with a
            // toast.
            if (builtinHdRecording && !builtinDisabled) {
                try {
                    prepareBuiltInCapture()
                    provider.g()
                    bindUseCases(provider, true)
                    scheduleRetry()
                } catch (e: Exception) {
                    // Fall back to the idle session
                    try {
                        provider.g()
                        bindUseCases(provider, false)
                    } catch (ignored: Throwable) {
                    }
                    scheduleRetry()
                    showToast(Toast.LENGTH_LONG, "无法启动录像，请重试")
                    return
                }
            }
            // The VideoCapture that bindUseCases bound (this piece called it analysisUseCase).
            val analyzer = videoCapture
            if (analyzer == null) {
                showToast(Toast.LENGTH_SHORT, "相机未就绪")
                return
            }
            val outputPath = if (fileName.isNullOrBlank()) {
                CameraUiUtils.createVideoFilePath(requireContext())
            } else {
                CameraUiUtils.createNamedVideoPath(requireContext(), fileName)
            }
            val file = File(outputPath)
            currentFilePath = outputPath
            customFileName = if (fileName.isNullOrBlank()) null else fileName
            // The recorder is read back from the bound video use case, and the output goes to the
            // new file. Audio is requested only when record_audio is on and RECORD_AUDIO is
            // granted.
            val settings = analyzer.I() as O.D_2
            val session = O.n_2(requireContext(), settings, A.x_2(file).S())
            val recordAudio = requireContext().applicationContext
                .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("record_audio", false)
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (recordAudio) session.b()
            // elapsedMillis marks the start request. CaptureResultCallback posts onRecordStarted
            // once CameraX reports the start.
            elapsedMillis = System.currentTimeMillis()
            return try {
                recording = session.a(getExecutor(), CaptureResultCallback(this, file, compatMode, outputPath))
                val startClock = elapsedMillis
                if (startClock > 0L) LatencyStats.recordStart("BUILTIN", System.currentTimeMillis() - startClock, true)
                Unit
            } catch (e: Exception) {
                // A failed start records a failed latency sample, deletes the file, clears the
                // name and lets the scanner run again.
                val stopClock = elapsedMillis
                elapsedMillis = 0L
                if (stopClock > 0L) LatencyStats.recordStart("BUILTIN", System.currentTimeMillis() - stopClock, false)
                file.delete()
                customFileName = null
                restoreSession()
                showToast(Toast.LENGTH_LONG, getString(R.string.rec_error_fmt, e.message ?: "record error"))
            }
        }
        val appContext = context?.applicationContext ?: return
        // targetWidth holds a rotation in degrees: 0 in fullscreen and 90 otherwise. It is stored
        // as rec.rotationDegrees, and a 90 swaps the output width and height. Outputs smaller than
        // 16 px on either side are refused.
        var targetWidth = if (fullscreen) 0 else 90
        val width = frameRate.takeIf { it > 0 } ?: 1920
        val height = frameHeight2.takeIf { it > 0 } ?: 1080
        // A rotated output swaps width and height
        val swap = targetWidth == 90 || targetWidth == 270
        val outWidth = if (swap) height else width
        val outHeight = if (swap) width else height
        if (outWidth < 16 || outHeight < 16) {
            showToast(Toast.LENGTH_SHORT, "相机未就绪")
            return
        }
        val framePath = if (fileName.isNullOrBlank()) {
            CameraUiUtils.createVideoFilePath(requireContext())
        } else {
            CameraUiUtils.createNamedVideoPath(requireContext(), fileName)
        }
        val file = File(framePath)
        currentFilePath = framePath
        customFileName = if (fileName.isNullOrBlank()) null else fileName
        val customName = customFileName
        val prefs = appContext.applicationContext
            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
        val recordAudio = prefs.getBoolean("record_audio", false)
            && ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val watermark = prefs.getBoolean("video_watermark", true)
        val applyMirror = isMirrorEnabled()
        val startClock = System.currentTimeMillis()
        elapsedMillis = startClock
        // The callback is built before the recorder, so it gets a one-slot array that is filled
        // right after; that is how it reaches the recorder.
        val recorderHolder = arrayOfNulls<BuiltInFrameRecorder>(1)
        val callback = RecordingCallback(recorderHolder, outWidth, outHeight, file, watermark, applyMirror,
            recordAudio, this, startClock, appContext, customName)
        val rec = BuiltInFrameRecorder(callback)
        recorderHolder[0] = rec
        builtInRecording = rec
        // compareAndSet refuses a second start on the same recorder object.
        if (!rec.recording.compareAndSet(false, true)) {
            callback.onError("already recording")
            return
        }
        rec.frameQueue.clear()
        // The recorder has two tracks with audio and one without. Timestamps, counters and the
        // stop flags start fresh.
        rec.trackCount = if (recordAudio) 2 else 1
        rec.outputFile = file
        rec.audioEnabled = recordAudio
        rec.watermarkEnabled = watermark
        rec.mirrorEnabled = applyMirror
        rec.customName = customName
        rec.rotationDegrees = targetWidth
        rec.startTimestamp = 0L
        rec.lastTimestamp = 0L
        rec.frameCount = 0
        rec.stopRequested.set(false)
        rec.finished.set(false)
        val startTime2 = System.currentTimeMillis()
        // This path reports the start at once, while the CameraX path waits for its start event.
        notifyRecordStarted()
        Logger.d("PERF", "UsbCameraFragment.onRecordStarted", "开始录制UI耗时=${System.currentTimeMillis() - startTime2}ms 线程=${Thread.currentThread().name}")
    }

    /**
     * Every vertical and horizontal constraint is cleared first so none from the other layout
     * remains. With the flag true, or in landscape configuration, the panel spans the parent above
     * the bottom or above hintView. Otherwise it sits between previewContainer and hintView with a
     * 12 dp start margin.
     */
    fun adjustControlPanel(isPortrait: Boolean) {
        val panelBinding = binding ?: return
        val root = panelBinding.controlPanel
        val params = root.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintLayout.LayoutParams.UNSET
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        params.startToStart = ConstraintLayout.LayoutParams.UNSET
        params.endToEnd = ConstraintLayout.LayoutParams.UNSET
        params.horizontalBias = 0.5f
        if (isPortrait || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            if (isPortrait) params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            else params.bottomToTop = R.id.hintView
            params.setMargins(0, 0, 0, dpToPx(16))
        } else {
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToBottom = R.id.previewContainer
            params.bottomToTop = R.id.hintView
            params.horizontalBias = 0.5f
            params.setMargins(dpToPx(12), 0, 0, 0)
        }
        root.layoutParams = params
    }

    /**
     * autoFocusEnabled works as a once-guard: while it stays true, further calls post nothing.
     * updateAttempts starts at 0 again for focusTask.
     */
    fun scheduleHide() {
        if (binding == null) return
        if (autoFocusEnabled) return
        autoFocusEnabled = true
        updateAttempts = 0
        mainHandler.removeCallbacks(scheduleHideTask)
        mainHandler.post(scheduleHideTask)
    }

    /**
     * The flag is true only through applyFullscreenLayout(true) from enterFullscreen, and false
     * from exitFullscreenMode. True turns buttonBar and centerBar into vertical columns at the end
     * and start edges with 120x44 dp buttons. False lays them out as full-width rows with weighted
     * buttons.
     */
    fun applyLayoutMode(isPortrait: Boolean) {
        val b = binding!!
        val memoryClass = b.buttonBar
        val sensor = memoryClass.layoutParams as ConstraintLayout.LayoutParams
        val row = dpToPx(12)
        val top = dpToPx(8)
        val inset = dpToPx(6)
        if (isPortrait) {
            memoryClass.orientation = LinearLayout.VERTICAL
            memoryClass.elevation = dpToPx(28).toFloat()
            memoryClass.setPadding(top, top, top, top)
            memoryClass.gravity = Gravity.CENTER
            sensor.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
            sensor.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            sensor.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.startToStart = ConstraintLayout.LayoutParams.UNSET
            sensor.marginEnd = dpToPx(12)
        } else {
            memoryClass.orientation = LinearLayout.HORIZONTAL
            memoryClass.elevation = 0f
            memoryClass.setPadding(row, row, row, row)
            memoryClass.gravity = Gravity.CENTER
            sensor.width = 0
            sensor.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            sensor.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            sensor.topToTop = ConstraintLayout.LayoutParams.UNSET
            sensor.marginEnd = 0
        }
        memoryClass.layoutParams = sensor
        val btn5 = b.centerBar
        val btn11 = btn5.layoutParams as ConstraintLayout.LayoutParams
        // The first button gets no leading margin, so the row starts flush.
        val btnGapDp = intArrayOf(0, inset, inset, inset, inset, inset)
        val firstRow = listOf(b.btnFirst, b.btnSecond, b.btnThird, b.btnFourth, b.btnFifth, b.btnSixth)
        if (isPortrait) {
            btn5.orientation = LinearLayout.VERTICAL
            btn5.gravity = Gravity.CENTER
            btn5.setPadding(top, top, top, top)
            btn11.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
            btn11.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            btn11.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.endToEnd = ConstraintLayout.LayoutParams.UNSET
            btn11.marginStart = dpToPx(12)
            btn11.marginEnd = 0
        } else {
            btn5.orientation = LinearLayout.HORIZONTAL
            btn5.gravity = Gravity.CENTER
            btn5.setPadding(inset, inset, inset, inset)
            btn11.width = 0
            btn11.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            btn11.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            btn11.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            btn11.marginStart = 0
            btn11.marginEnd = 0
        }
        btn5.layoutParams = btn11
        val hintView = b.hintView
        val hint13 = hintView.layoutParams as ConstraintLayout.LayoutParams
        if (isPortrait) {
            hint13.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            hint13.topToBottom = ConstraintLayout.LayoutParams.UNSET
            hint13.topMargin = dpToPx(48)
        } else {
            hint13.topToTop = ConstraintLayout.LayoutParams.UNSET
            hint13.topToBottom = R.id.previewContainer
            hint13.topMargin = dpToPx(8)
        }
        hintView.layoutParams = hint13
        val panelColor = ContextCompat.getColor(requireContext(), if (isPortrait) R.color.hud_panel_strong else R.color.hud_panel)
        memoryClass.setBackgroundColor(panelColor)
        btn5.setBackgroundColor(panelColor)
        for ((index, item) in firstRow.withIndex()) {
            val button = item
            val owner = button.layoutParams as LinearLayout.LayoutParams
            if (isPortrait) {
                owner.width = dpToPx(120)
                owner.height = dpToPx(44)
                owner.marginStart = 0
                owner.topMargin = inset
                owner.bottomMargin = inset
            } else {
                owner.width = ViewGroup.LayoutParams.WRAP_CONTENT
                owner.height = dpToPx(44)
                owner.marginStart = btnGapDp[index]
                owner.topMargin = 0
                owner.bottomMargin = 0
            }
            button.layoutParams = owner
        }
        val more6 = listOf(b.btnSeventh, b.btnEighth, b.btnNinth, b.btnTenth)
        for (item in more6) {
            val button: MaterialButton = item
            val owner = button.layoutParams as LinearLayout.LayoutParams
            if (isPortrait) {
                owner.width = dpToPx(120)
                owner.height = dpToPx(44)
                owner.weight = 0f
                owner.topMargin = inset
                owner.bottomMargin = inset
                owner.marginStart = 0
                owner.marginEnd = 0
                button.minimumWidth = 0
                button.minimumHeight = 0
                button.insetTop = 0
                button.insetBottom = 0
            } else {
                owner.width = 0
                owner.height = dpToPx(56)
                owner.weight = 1f
                owner.marginStart = inset
                owner.marginEnd = inset
                owner.topMargin = 0
                owner.bottomMargin = 0
                button.insetTop = dpToPx(4)
                button.insetBottom = dpToPx(4)
            }
            button.layoutParams = owner
        }
        val recordIndicators = listOf<View>(b.indicatorA, b.indicatorB, b.indicatorC)
        for (item in recordIndicators) {
            val lav = item
            val sport = lav.layoutParams as ConstraintLayout.LayoutParams
            if (isPortrait) {
                sport.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                sport.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                sport.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                sport.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                sport.topToBottom = ConstraintLayout.LayoutParams.UNSET
                sport.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            } else {
                sport.topToBottom = R.id.previewContainer
                sport.bottomToTop = R.id.hintView
                sport.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                sport.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                sport.topToTop = ConstraintLayout.LayoutParams.UNSET
                sport.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
            lav.layoutParams = sport
        }
        // Black with alpha 0x80, used only in the column layout; the row layout clears the tint.
        val translucentTint = ColorStateList.valueOf(0x80000000.toInt())
        val makeInset = listOf(b.btnFirst, b.btnThird, b.btnFourth, b.btnFifth, b.btnSecond, b.btnSeventh, b.btnNinth, b.btnTenth)
        for (v in makeInset) {
            v.backgroundTintList = if (isPortrait) translucentTint else null
        }
        // btnEighth keeps its current tint while isRecording is set.
        if (!isRecording.get()) {
            b.btnEighth.backgroundTintList = if (isPortrait) translucentTint else null
        }
        b.accentView.backgroundTintList = if (isPortrait) translucentTint else ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.hud_reserved))
        adjustControlPanel(isPortrait)
    }

    // ==================== USB 设备打开入口 ====================

    fun openUsbDevice(device: UsbDevice) {
        // Opens a USB device after several gates. It is skipped while opening is suspended, in
        // phone-camera mode, or while another open is in flight. If the camera, the engine or a
        // cleanup is still busy, it closes first and retries. Otherwise it probes the video
        // interfaces, picks a preview size on a first open and calls engine.open.
        var canOpen = true
        // vendorId and productId are stored before any check, so onWatchdogStall sees this device
        // even when the open is skipped.
        vendorId = device.vendorId
        productId = device.productId
        val engineOpened = runCatching { engine.isOpen }.getOrDefault(false)
        if (openSuspended) {
            Logger.i("打开已暂停，跳过")
            if (usbConnecting) resetControls()
        } else if (cameraMode != ConnectionMode.BUILTIN && !UsbOpenTracker.isOpenInFlight()) {
            if (!cameraOpened && !engineOpened && !usbCleanupPending) {
                val usbManager = runCatching {
                    requireContext().getSystemService(Context.USB_SERVICE) as UsbManager
                }.getOrNull()

                if (usbManager == null) {
                    Logger.i("USB系统服务为空")
                } else if (!usbManager.hasPermission(device)) {
                    Logger.i("USB 权限未授权")
                } else {
                    // 逐个尝试占用 video class 接口，判断是否已被其他进程占用；占用成功后立即归还
                    var localConnection: UsbDeviceConnection? = null
                    try {
                        localConnection = usbManager.openDevice(device)
                        if (localConnection == null) {
                            Logger.e("无法打开USB设备", mapOf("device" to device.deviceName))
                        } else {
                            val interfaceSummary = StringBuilder()
                            val seenIfaceId = HashSet<Int>()
                            var videoIfaceBusy = false
                            var videoIfaceCount = 0
                            for (i in 0 until device.interfaceCount) {
                                val iface = device.getInterface(i)
                                // Interface ids are deduplicated because alternate settings repeat
                                // an id; class 0x0E is USB video. claimInterface with force true
                                // may detach a kernel driver, so a false result means another
                                // owner holds the interface.
                                if (seenIfaceId.add(iface.id) && iface.interfaceClass == 0x0E /* UsbConstants.USB_CLASS_VIDEO */) {
                                    videoIfaceCount++
                                    val claimed = localConnection.claimInterface(iface, true)
                                    if (claimed) {
                                        localConnection.releaseInterface(iface)
                                    } else {
                                        videoIfaceBusy = true
                                    }
                                    if (interfaceSummary.isNotEmpty()) interfaceSummary.append("; ")
                                    interfaceSummary.append("id=").append(iface.id)
                                        .append(",cls=").append(iface.interfaceClass)
                                        .append(",sub=").append(iface.interfaceSubclass)
                                        .append(",claim=").append(claimed)
                                }
                            }
                            val ifaceClaimSummary = "device=${device.deviceName} videoIfaces=$videoIfaceCount" +
                                " videoBusy=$videoIfaceBusy [$interfaceSummary]"
                            Logger.i(ifaceClaimSummary, mapOf("videoBusy" to videoIfaceBusy, "videoIfaces" to videoIfaceCount))
                            // 任一 video 接口被占用即中止打开
                            canOpen = !videoIfaceBusy
                        }
                    } catch (t: Throwable) {
                        // 占用探测自身异常不阻塞，放行原流程
                        Logger.w("占用探测异常（放行原流程）: ${t.message}", mapOf("error" to (t.message ?: "")))
                        canOpen = true
                    } finally {
                        try { localConnection?.close() } catch (_: Throwable) { }
                    }
                }
                if (!canOpen) {
                    if (usbConnecting) resetControls()
                    refreshUsbDevice()
                    Logger.i(
                        "UVC 接口被其他进程占用，中止打开 device=${device.deviceName}",
                        mapOf("device" to device.deviceName)
                    )
                    showToast(Toast.LENGTH_LONG, getString(R.string.usb_interface_busy))
                    return
                }

                // 在 reopenPending 复位前记下，区分重连与首次打开
                val isReopen = reopenPending
                reopenPending = false
                binding!!.container.visibility = View.VISIBLE

                val view = previewView
                Logger.i(
                    "device=${device.deviceName}, isReopen=$isReopen" +
                        ", previewView=${view?.javaClass?.simpleName}" +
                        ", viewAttached=${view?.isAttachedToWindow}" +
                        ", viewW=${view?.width}, viewH=${view?.height}" +
                        ", containerW=${binding!!.container.width}, containerH=${binding!!.container.height}" +
                        ", target=${previewWidth}x$previewHeight@$previewFps" +
                        ", format=MJPEG",
                    mapOf(
                        "device" to device.deviceName,
                        "isReopen" to isReopen,
                        "viewAttached" to (view?.isAttachedToWindow ?: false),
                        "previewWidth" to previewWidth,
                        "previewHeight" to previewHeight,
                        "previewFps" to previewFps
                    )
                )

                // This is set before the open, so the aborted paths guarded by "if (usbConnecting)
                // resetControls()" clean up after this attempt.
                usbConnecting = true
                updateHintVisibility()

                // 首次打开时选择分辨率档位（重连保留原设置）
                if (!isReopen) {
                    // forceDefaultSize is ignored during storm recovery and at stage 2 or above,
                    // where those branches fix the size.
                    val forceDefaultSize = if (!busyFlag && recoveryStage < 2) {
                        requireContext().applicationContext
                            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                            .getBoolean("usb_force_default_size", false)
                    } else false

                    // The size on a first open comes from one of four branches. Storm recovery
                    // keeps the current size. Stage 2 and above forces 1280x720@30.
                    // forceDefaultSize lets the engine keep its native default. Otherwise the
                    // stored tier applies; for example, a stored tier 7 is clamped to 3, giving
                    // 3840x2160@10.
                    if (busyFlag) {
                        lowBandwidth = false
                        connectAttempts = 0
                        Logger.log("CAM", "UsbCameraFragment.connect",
                            "风暴恢复连接：直接用 ${previewWidth}x$previewHeight 低带宽档")
                    } else if (recoveryStage >= 2) {
                        previewWidth = 1280
                        previewHeight = 720
                        previewFps = 30
                        lowBandwidth = true
                        connectAttempts = 0
                        Logger.log("CAM", "UsbCameraFragment.connect",
                            "冻死阶梯 stage=$recoveryStage 低带宽模式重连：强制 720P")
                    } else if (forceDefaultSize) {
                        lowBandwidth = true
                        connectAttempts = 0
                        Logger.log("CAM", "UsbCameraFragment.connect",
                            "forceDefaultSize=true（上次切档冻死），用 native 默认档不切档")
                    } else {
                        val persistedTierIdx = requireContext().applicationContext
                            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                            .getInt("usb_resolution_tier", 1)
                            .coerceIn(0, 3)
                        resolutionTiers.getOrNull(persistedTierIdx)?.let { tier ->
                            applyUsbResolution(tier)
                        }
                        lowBandwidth = false
                        connectAttempts = 0
                        updateResolutionText()
                    }
                    // The fallback state is cleared on every first open and set again only for
                    // forceDefaultSize.
                    engine.clearFallback()
                    if (forceDefaultSize) engine.setFallbackMode()
                    binding!!.loadingView.visibility = View.VISIBLE
                    // 打开过程中禁用底部导航
                    activity?.findViewById<View>(R.id.bottom_navigation)?.let { nav ->
                        nav.isEnabled = false
                    }
                }

                // usbOpenInFlight and openStartMs are set right before the call, so open timing is
                // measured from here. A synchronous throw rolls every flag back and returns the UI
                // to the no-camera state.
                try {
                    usbOpenInFlight = true
                    openStartMs = SystemClock.elapsedRealtime()
                    engine.open(device, previewWidth, previewHeight, previewFps)
                } catch (e: Exception) {
                    // 打开失败时回滚进行中标记，避免后续打开被永久拦截
                    usbOpenInFlight = false
                    busyFlag = false
                    resetControls()
                    showToast(Toast.LENGTH_LONG, "打开摄像头失败: ${e.message}")
                    cameraMode = ConnectionMode.NONE
                    updateControls()
                    refreshUsbDevice()
                }
            } else {
                Logger.i(
                    "检测到设备占用或清理中，转为先关后连 cameraOpened=$cameraOpened" +
                        " engineOpen=$engineOpened cleanup=$usbCleanupPending",
                    mapOf(
                        "cameraOpened" to cameraOpened,
                        "engineOpen" to engineOpened,
                        "usbCleanupPending" to usbCleanupPending
                    )
                )
                if (usbConnecting) resetControls()
                if (binding != null) {
                    val engineStillOpen = runCatching { engine.isOpen }.getOrDefault(false)
                    // The recursive call is made only when all four busy conditions have cleared
                    // since the outer check.
                    if (!cameraOpened && !UsbOpenTracker.isOpenInFlight() && !engineStillOpen && !usbCleanupPending) {
                        openUsbDevice(device)
                    } else {
                        Logger.i(
                            "摄像头仍被占用/释放中，先等待彻底关闭再重连 cameraOpened=$cameraOpened" +
                                " usbOpenInFlight=$usbOpenInFlight engineOpen=$engineStillOpen" +
                                " usbCleanupPending=$usbCleanupPending",
                            mapOf(
                                "cameraOpened" to cameraOpened,
                                "usbOpenInFlight" to usbOpenInFlight,
                                "engineOpen" to engineStillOpen,
                                "usbCleanupPending" to usbCleanupPending
                            )
                        )
                        // reopenPending makes the close callback post a reopen. The engine is
                        // closed unless a cleanup is already running, and reconnectTask retries
                        // after 1500 ms.
                        reopenPending = true
                        mainHandler.removeCallbacks(hideControlsTask)
                        binding?.loadingView?.visibility = View.VISIBLE
                        if (!usbCleanupPending) {
                            try { engine.closeCamera() } catch (_: Throwable) { }
                        }
                        postRetryCount = 0
                        mainHandler.removeCallbacks(reconnectTask)
                        mainHandler.postDelayed(reconnectTask, 1500L)
                    }
                }
            }
        } else {
            // Reached in phone-camera mode or while another open is in flight.
            Logger.i(
                "跳过打开 usbOpenInFlight=$usbOpenInFlight mode=${cameraMode.name}",
                mapOf("usbOpenInFlight" to usbOpenInFlight, "mode" to cameraMode.name)
            )
            if (usbConnecting) resetControls()
        }
    }

    // ==================== 电池电量更新 ====================

    /**
     * 根据电池状态广播更新电量文字。
     */
    fun updateBatteryLevel(intent: Intent) {
        // Example: level 45 with scale 100 gives 45%, and level 3 with scale 5 gives 60%. A
        // missing extra gives -1 and the unknown-level text. A full battery counts as charging.
        val level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
        val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
            status == android.os.BatteryManager.BATTERY_STATUS_FULL

        binding?.batteryText?.text = when {
            pct < 0 -> "电量--"
            charging -> "充电${pct}%"
            else -> "${pct}%"
        }
    }

    // ==================== 预览容器填充 ====================

    /**
     * 预览容器填充：遍历所有子视图，统一设为铺满 + CENTER 居中。
     */
    fun fillContainer() {
        // Children that already fill the container and are centred are left alone, which avoids
        // needless layout passes. Any other params are replaced, which drops their margins.
        binding?.container?.let { container ->
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                val needReset = child.layoutParams !is FrameLayout.LayoutParams ||
                    (child.layoutParams as FrameLayout.LayoutParams).let { lp ->
                        lp.width != FrameLayout.LayoutParams.MATCH_PARENT
                            || lp.height != FrameLayout.LayoutParams.MATCH_PARENT
                            || lp.gravity != Gravity.CENTER
                    }
                if (needReset) {
                    child.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                }
            }
        }
    }

    // ==================== 释放 ====================

    /**
     * 释放内置摄像头与录制资源，并把界面恢复到未连接状态。
     */
    fun releaseCamera(showOverlay: Boolean) {
        // Releases the phone camera and resets to idle. With showOverlay, closeRequested and
        // hideOverlayTask are set for the duration of the call and cleared at its end, so
        // updateControls in between reports the session as stopping. binding must exist.
        if (showOverlay) {
            closeRequested = true
            restoreBottomNav()
            mainHandler.removeCallbacks(hideOverlayTask)
            mainHandler.postDelayed(hideOverlayTask, 3000L)
        }
        reopenPending = false
        mainHandler.removeCallbacks(cameraReadyTask)
        busy = false
        mainHandler.removeCallbacks(stateTask)
        connectPending = false
        mainHandler.removeCallbacks(autoHideTask)
        if (isRecording.get()) {
            stopBuiltInRecording()
        }
        // The analyzer is cleared before the use cases are released, so no analysis callback
        // reaches the scanner afterwards.
        runCatching { camera2?.clearAnalyzer() }
        runCatching { cameraProvider?.g() }
        cameraProvider = null
        camera = null
        analysisUseCase = null
        camera2 = null
        cameraBound = false
        recording = null
        cameraSelector = null
        lastRecordClickMillis = 0L
        elapsedStart = 0L
        autoConnectPaused = false
        pendingRetries = 0
        binding!!.cameraPreview.visibility = View.GONE
        binding!!.container.visibility = View.VISIBLE
        cameraMode = ConnectionMode.NONE
        exitFullscreenMode()
        updateControls()
        if (showOverlay) {
            closeRequested = false
            mainHandler.removeCallbacks(hideOverlayTask)
        }
        refreshUsbDevice()
    }

    // ==================== 提示显示/隐藏 ====================

    /**
     * 按当前模式显示拍照/录像提示；forceHide 为 true、录制中或提示被抑制时隐藏。
     * 横竖屏变化时切换提示的顶部约束与边距。
     */
    fun updateHint(forceHide: Boolean) {
        // The hint layout is applied again only when isLandscape differs from appliedHintLayout.
        // Because appliedHintLayout starts as null, the first call always applies it.
        val currentBinding = binding ?: return
        val view = currentBinding.hintText
        if (cameraMode != ConnectionMode.NONE && !forceHide && !isRecording.get() && !hintSuppressed) {
            view.setText(if (captureMode == CaptureMode.PHOTO) R.string.hint_photo_mode else R.string.hint_video_mode)
            if (appliedHintLayout != isLandscape) {
                appliedHintLayout = isLandscape
                val lp = view.layoutParams as ConstraintLayout.LayoutParams
                val density = resources.displayMetrics.density
                if (isLandscape) {
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    lp.topMargin = (16 * density).toInt()
                } else {
                    lp.topToTop = ConstraintLayout.LayoutParams.UNSET
                    lp.topToBottom = R.id.topBar
                    lp.topMargin = (8 * density).toInt()
                }
                view.layoutParams = lp
            }
            view.visibility = View.VISIBLE
            return
        }
        view.visibility = View.GONE
    }

    // ==================== 内置录制 ====================

    /**
     * 停止内置摄像头录制；没有内置录制器时关闭当前录像对象。
     */
    fun stopBuiltInRecording() {
        // recordingStopMs marks the stop request. A frame recorder is stopped and checked again 3
        // s later by onBuiltInRecordingStopTimeout. With no frame recorder, the CameraX recording
        // is closed, which stops it.
        if (isRecording.get()) recordingStopMs = System.currentTimeMillis()
        val rec = builtInRecording
        if (rec != null) {
            val stopStart = System.currentTimeMillis()
            runCatching { rec.stop() }
            Logger.log("PERF", "UsbCameraFragment.stopBuiltInRecording",
                "rec.stop() 主线程耗时=${System.currentTimeMillis() - stopStart}ms")
            // 3 秒后再检查这次录制的收尾
            mainHandler.postDelayed({ onBuiltInRecordingStopTimeout(rec) }, 3000L)
            return
        }
        try { recording?.close() } catch (_: Throwable) { }
        recording = null
    }

    // ==================== updateRotation ====================

    /**
     * 同步旋转预览视图与内置预览（0 或 180 度）。
     */
    fun updateRotation() {
        // isUpsideDown is true for display rotations 180 and 270, which give a 180-degree turn.
        // The USB view and the phone preview turn together.
        if (binding == null) {
            return
        }
        val rotation = if (isUpsideDown()) 180.0f else 0.0f
        previewView?.rotation = rotation
        binding!!.cameraPreview.rotation = rotation
    }

    // ==================== stopKeepAliveService ====================

    /**
     * 若已启动保活服务，则通过应用上下文停止 CameraKeepAliveService。
     */
    fun stopKeepAliveService() {
        // The flag is cleared before stopping, so repeated calls stop the service once. A detached
        // fragment skips the stop but still clears the flag.
        if (keepAliveStarted) {
            keepAliveStarted = false
            try {
                val appContext = context?.applicationContext
                if (appContext != null) {
                    appContext.stopService(Intent(appContext, CameraKeepAliveService::class.java))
                }
            } catch (_: Throwable) { }
            Logger.i("保活服务已停止")
        }
    }

    /**
     * Settings from the settings tab are applied again and the scanner resumes. For the phone
     * camera, the stall check is armed again with a fresh baseline and the 6 s first-frame
     * allowance, and its monitor is posted 1 s out. The counters reset for the new foreground
     * period.
     */
    override fun onResume() {
        super.onResume()
        applySettings()
        refreshAuthVisibility()
        barcodeScanner?.let { it.paused = false }
        if (cameraMode == ConnectionMode.BUILTIN) {
            scheduleHide()
            bindStartMs = System.currentTimeMillis()
            elapsedStart = 0L
            connectPending = true
            mainHandler.removeCallbacks(autoHideTask)
            mainHandler.postDelayed(autoHideTask, 1000L)
        }
        connectAttempts = 0
        failureCount = 0
        lastProbeMillis = 0L
        // Coming back from the background: if the USB camera stayed open and the device is still
        // listed, only a message shows. If the device is gone, the USB session is reset and any
        // recording is stopped.
        if (backgroundKeepAlive) {
            backgroundKeepAlive = false
            val list = engine.listDevices()
            Logger.debug(
                "从后台返回（后台持续推流，USB 零操作）cameraOpened=$cameraOpened mode=$cameraMode devices=${list.size} healthy=$healthy",
                mapOf(
                    "cameraOpened" to cameraOpened,
                    "mode" to cameraMode.name,
                    "devices" to list.size,
                    "healthy" to healthy
                )
            )
            if (cameraMode == ConnectionMode.USB && cameraOpened && list.isNotEmpty()) {
                showMessage("回前台", 6000L)
            } else if (cameraMode == ConnectionMode.USB) {
                Logger.debug(
                    "后台期间 USB 设备已不在（devices=${list.size}），复位会话 UI",
                    mapOf("devices" to list.size)
                )
                mainHandler.removeCallbacks(clearMessageRunnable)
                cameraOpened = false
                usbConnecting = false
                usbOpenInFlight = false
                usbCleanupPending = false
                healthy = false
                lastFrameTime = 0L
                stopKeepAliveService()
                cameraMode = ConnectionMode.NONE
                if (isRecording.get()) {
                    stopUsbRecording()
                }
                resetControls()
                exitFullscreenMode()
                updateControls()
                refreshUsbDevice()
            }
        }
    }

    /**
     * The attach and detach receiver is registered once per start and the connect task posted.
     * onStop undoes all three steps.
     */
    override fun onStart() {
        super.onStart()
            if (usbReceiver == null) {
                usbReceiver = UsbReceiver(this, 1)
                val filter = IntentFilter().apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                }
                ReceiverCompat.registerReceiver(requireContext(), usbReceiver!!, filter, Context.RECEIVER_EXPORTED)
            }
            mainHandler.post(connectRunnable)
            requireContext().applicationContext.getSharedPreferences("galneto_auth", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(authPrefsListener)
    }

    /**
     * Mirrors onStart. unregisterUsbReceiver actually unregisters the permission receiver.
     */
    override fun onStop() {
        mainHandler.removeCallbacks(connectRunnable)
        usbReceiver?.let {
            runCatching { requireContext().unregisterReceiver(it) }
        }
        usbReceiver = null
        mainHandler.removeCallbacks(sessionTimeoutRunnable)
        unregisterUsbReceiver()
        requireContext().applicationContext.getSharedPreferences("galneto_auth", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(authPrefsListener)
        super.onStop()
    }

    /**
     * Builds the barcode scanner with frame saving (at most one frame per 1.5 s, up to 40, in
     * scan_frames), attaches the UVC engine once, reads the mirror, capture mode and USB tier
     * settings, and wires the buttons. The CameraClickHandler kind picks each button's action.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            barcodeScanner = BarcodeScanProcessor(
                requireContext().applicationContext,
                ScanAndAuthHandler(this, 2)
            ).also { scanner ->
                scanner.saveFrames = true
                scanner.minSaveIntervalMs = 1500L
                scanner.maxSaveFrames = 40
                val dir = File(requireContext().getExternalFilesDir(null), "scan_frames")
                if (!dir.exists()) dir.mkdirs()
                scanner.debugDir = dir
                scanner.savedFrames.set(0)
                Logger.debug(
                    "帧转存已启用 dir=${dir.absolutePath} interval=1500ms max=40",
                    mapOf("dir" to dir.absolutePath)
                )
            }

        // Set up the UVC engine only once
        val engineAppContext = requireContext().applicationContext
        // A null cameraHelper marks the first setup. Later view creations keep the same helper,
        // state callback and listener.
        if (engine.cameraHelper == null) {
            engine.listener = connectionListener
            val uvcContext = engineAppContext.applicationContext
            engine.appContext = uvcContext
            UVCUtils.init(uvcContext)
            val helper = CameraHelper()
            helper.setStateCallback(engine.stateCallback)
            engine.cameraHelper = helper
        }
        // frameSink is replaced every time, so frames reach this fragment's current view state.
        engine.frameSink = UsbCameraCallback(this, 1)

        val ctx = context
        if (ctx != null) {
            mirrorUsb =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("mirror_usb", false)
            mirrorBuiltin =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("mirror_builtin", false)
            val modeVal =
                ctx.getSharedPreferences("galneto_settings", 0).getInt("capture_mode", 0)
            captureMode = if (modeVal == 1) CaptureMode.PHOTO else CaptureMode.RECORD
            val tierIdx = ctx.getSharedPreferences("galneto_settings", 0).getInt("usb_resolution_tier", 1)
            resolutionTiers.getOrNull(tierIdx.coerceIn(0, 3))
                ?.let { applyUsbResolution(it) }
            // Always 1, whatever builtin_resolution_tier holds.
            resolutionTierIndex = 1
            recordAudio =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("builtin_hd_recording", false)
        }

        val b = binding!!
        b.cameraPreview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        b.btnConnect.setOnClickListener(CameraClickHandler(this, 0))
        refreshAuthVisibility()
        b.btnCloseCamera.setOnClickListener(CameraClickHandler(this, 4))
        b.btnBack.setOnClickListener(CameraClickHandler(this, 5))
        b.btnCapture.setOnClickListener(CameraClickHandler(this, 6))
        b.btnFullscreen.setOnClickListener(CameraClickHandler(this, 7))
        b.btnExit.setOnClickListener(CameraClickHandler(this, 8))
        b.btnSettings.setOnClickListener(CameraClickHandler(this, 2))
        b.hintText.setOnClickListener(CameraClickHandler(this, 10))
        b.hintBar.setOnClickListener(CameraClickHandler(this, 11))
        // 全屏 / 退出全屏: the same toggle as the mode hint.
        b.fullscreenButton.setOnClickListener(CameraClickHandler(this, 10))
        b.hdButton.setOnClickListener { toggleHdRecording() }
        b.btnRecord.setOnClickListener(CameraClickHandler(this, 9))
        b.btnSwitch.setOnClickListener(CameraClickHandler(this, 1))
        b.btnMirror.setOnClickListener(CameraClickHandler(this, 12))
        b.btnResolution.setOnClickListener(CameraClickHandler(this, 3))
        // 换摄像头 (shown while a camera is open): the USB camera is closed and the phone camera bound.
        b.btnSwitchCamera.setOnClickListener { switchToBuiltinCamera() }
        b.touchInterceptor.setOnClickListener { toggleControls() }

        updateCaptureButtonText()
        updateControls()
        refreshUsbDevice()
        getExecutor().execute(StorageCheckTask(this, requireContext().applicationContext, 1))

        // Registered with viewLifecycleOwner so it goes away with the view. enterFullscreen and
        // exitFullscreenMode switch isEnabled.
        backPressCallback = FullscreenBackCallback(this)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback!!)

        ViewCompat.setOnApplyWindowInsetsListener(b.root, UsbCameraCallback(this, 2))
    }

    /**
     * Fits the USB buffer inside the view without cropping. Example: view 1080x1920 and buffer
     * 1920x1080. setRectToRect maps the view onto the centred buffer rect (x 1.778, y 0.5625), and
     * postScale by 0.5625 then leaves 1080x607.5 on screen, letterboxed. Returns before layout or
     * without a size.
     */
    fun applyUsbPreviewTransform() {
        val textureView = previewView ?: return
        val viewWidth = textureView.width
        val viewHeight = textureView.height
        if (viewWidth <= 0 || viewHeight <= 0 || previewWidth <= 0 || previewHeight <= 0) {
            Logger.debug("applyUsbPreviewTransform skip: vw=$viewWidth vh=$viewHeight cw=$previewWidth ch=$previewHeight")
            return
        }
        // setDefaultBufferSize asks the producer for buffers of the preview size.
        textureView.surfaceTexture?.setDefaultBufferSize(previewWidth, previewHeight)

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewWidth.toFloat(), previewHeight.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
        val scale = minOf(viewHeight.toFloat() / previewHeight, viewWidth.toFloat() / previewWidth)
        matrix.postScale(scale, scale, centerX, centerY)
        textureView.setTransform(matrix)
        Logger.debug(
            "applyUsbPreviewTransform: view=${viewWidth}x${viewHeight} buffer=${previewWidth}x${previewHeight} scale=$scale centerFit -> scaled=${(previewWidth * scale).toInt()}x${(previewHeight * scale).toInt()}")
    }

    /**
     * A pending start is cancelled first. With no recording running, onRecordStopped(true) runs at
     * once. Otherwise lastScanTime marks the stop request, only the first request arms
     * detachRunnable 8 s out, and StaleRecordingAborter kind 1 runs on engine.executor, the
     * executor RecordingWorker uses.
     */
    fun stopUsbRecording() {
        if (delayedStopPending) {
            delayedStopPending = false
            mainHandler.removeCallbacks(delayedStopRunnable)
            elapsedMillis = 0L
        }
        if (!isRecording.get()) {
            onRecordStopped(true)
            return
        }
        if (lastScanTime == 0L) {
            mainHandler.removeCallbacks(detachRunnable)
            mainHandler.postDelayed(detachRunnable, 8000L)
        }
        lastScanTime = System.currentTimeMillis()
        Logger.log("VIDEO", "UsbCameraFragment.stopUsbRecording", "停止 USB 录像 order=${Logger.orderTag(customFileName)}")
        engine.executor.execute(StaleRecordingAborter(engine, 1))
    }

    /**
     * Does nothing when not fullscreen. setSystemBarsLight(false) shows the system bars and clears
     * both fullscreen flags, the bars go back to rows, and the back callback is switched off.
     */
    fun exitFullscreenMode() {
        if (!fullscreen) return
        fullscreen = false
        runCatching { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        setSystemBarsLight(false)
        hideStatusBanner()
        binding?.statusBanner?.visibility = View.GONE
        binding?.hintLayout?.visibility = View.GONE
        applyLayoutMode(false)
        binding?.hintText?.setText(getString(R.string.usb_camera_back_hint))
        binding?.hintBar?.visibility = View.GONE
        backPressCallback?.isEnabled = false
        refreshAuthVisibility()
    }

    /**
     * Only the fields change; the size takes effect at the next engine.open.
     */
    fun applyUsbResolution(tier: ResolutionTier) {
            previewWidth = tier.width
            previewHeight = tier.height
            previewFps = tier.fps
    }

    /**
     * Starts two timers: hideMessageRunnable at 3 s and clearMessageRunnable at durationMs, both
     * restarted on each call. lastFormat keeps the connect counter as it was when the message was
     * shown.
     */
    fun showMessage(text: String, durationMs: Long) {
        messageText = text
        messageDuration = durationMs
        lastFormat = connectAttempts
        mainHandler.removeCallbacks(clearMessageRunnable)
        mainHandler.removeCallbacks(hideMessageRunnable)
        mainHandler.postDelayed(hideMessageRunnable, 3000L)
        mainHandler.postDelayed(clearMessageRunnable, durationMs)
    }

    /**
     * captureToggled reads recordAudio, so the label shows the audio state.
     */
    fun updateCaptureButtonText() {
        val b = binding ?: return
        b.btnCapture.setText(getString(if (captureToggled) R.string.usb_camera_button_audio else R.string.usb_camera_button_capture))
    }

    /**
     * Binds CameraX use cases, not a USB camera. Everything is unbound first, and bindToLifecycle
     * ties the camera to the view lifecycle. It throws on a combination the camera cannot run,
     * which bindUseCases catches to try fewer streams.
     */
    private fun bindUsbCamera(
        useCases: List<UseCase>,
        cameraProvider: ProcessCameraProvider,
        selector: CameraSelector
    ): LifecycleCamera {
        cameraProvider.unbindAll()
        return cameraProvider.bindToLifecycle(viewLifecycleOwner, selector, *useCases.toTypedArray())
    }

    /**
     * With no camera, the button opens when a device is listed and is disabled otherwise.
     */
    private fun updateCloseButton() {
        val btn = binding!!.btnCloseCamera
        when (cameraMode) {
            ConnectionMode.USB -> {
                btn.setText(getString(R.string.usb_camera_close))
                btn.setTextColor(-1)
                btn.setEnabled(true)
            }
            ConnectionMode.NONE -> {
                val devices = engine.listDevices()
                val canClose = devices.isNotEmpty()
                btn.setText(getString(if (canClose) R.string.usb_camera_open else R.string.usb_camera_no_device))
                btn.setTextColor(-1)
                btn.setEnabled(canClose)
            }
            ConnectionMode.BUILTIN -> {
                btn.setText(getString(R.string.usb_camera_close))
                btn.setTextColor(-1)
                btn.setEnabled(true)
            }
        }
    }

    /**
     * Runs a throttled probe. A new StateUpdateTask starts when there has been no probe or the
     * last one is over 3 s old, and either no probe is in flight or the last trigger is over 5 s
     * old. Returns false until a probe has run once, and previewReady after that.
     */
    fun checkCameraReady(): Boolean {
        val now = System.currentTimeMillis()
        val lastProbe = lastProbeMillis
        if ((lastProbe == 0L || now - lastProbeMillis > 3000L) &&
            (probeRunning.compareAndSet(false, true) || now - lastTriggerMillis > 5000L)
        ) {
            lastTriggerMillis = now
            probeRunning.set(true)
            analysisExecutorHolder.value.execute(StateUpdateTask(this, lastProbe != 0L, 2))
        }
        return if (lastProbe == 0L) false else previewReady
    }

    /**
     * The accent colour shows while recording, or while a start is pending, with a camera active.
     * Otherwise the text is white with a translucent white stroke.
     */
    fun updateRecordButtonColor() {
        val b = binding ?: return
        val btn = b.btnRecord ?: return
        val active = isRecordingActive() && cameraMode != ConnectionMode.NONE
        btn.setTextColor(if (active) -11884289 else -0x1)
        btn.setStrokeColor(ColorStateList.valueOf(if (active) -11884289 else 0x66ffffff))
    }

    /**
     * Connects automatically only when allowed. It skips while hidden, after a hardware warning,
     * while a stall handler has set builtInActive, or when something is open or connecting. The
     * first device's model must pass matchesRestriction, and the licence must not need activation.
     */
    fun autoConnect() {
        if (binding == null) return
        if (isHidden || hardwareWarned) {
            if (hardwareWarned) {
                Logger.log("CAM", "UsbCameraFragment.autoConnect", "硬件问题门闩生效，跳过自动连接（手动点连接可复位重试）")
            }
            return
        }
        if (builtInActive || usbConnecting || cameraOpened || cameraMode == ConnectionMode.USB) return
        // getOrElse returns the Throwable on failure, which the cast turns into null, so a throw
        // counts as not open.
        if ((runCatching { engine.isCameraOpened }.getOrElse { it } as? Boolean) == true) return
        val devices = engine.listDevices()
        if (devices.isEmpty()) return
        val device = devices.first()
        val product = runCatching { device.productName }.getOrNull()
        val pid = productIdHex(device)
        if (!AuthManager.matchesRestriction(requireContext(), product, pid)) {
            Logger.log("AUTH", "UsbCameraFragment.autoConnect", "型号未授权 product=$product pidHex=$pid vidHex=${vendorIdHex(device)} allowed=${AuthManager.getCamera(requireContext())}")
            return
        }
        if (promptActivation("连接摄像头")) return
        Logger.debug(
            "已授权设备自动连接 device=${device.deviceName}",
            mapOf("device" to device.deviceName)
        )
        startConnect()
    }

    /**
     * syncSessionFlags runs before the binding check, so the session flags stay current even
     * without a view. Each call also posts UsbCameraTask 16.
     */
    fun updateControls() {
        syncSessionFlags()
        if (binding == null) {
            return
        }
        val active = cameraMode != ConnectionMode.NONE
        binding!!.rootLayout.keepScreenOn = active
        val b = binding!!
        if (!active) {
            b.controlsOverlay.visibility = View.GONE
            setControlsVisible(false)
        } else {
            b.controlsOverlay.visibility = View.VISIBLE
            setControlsVisible(isRecording.get() || isOrientationLocked)
        }
        // The controls under the overlay are disabled while recording or while the orientation is
        // locked.
        CameraUiUtils.setEnabledRecursive(b.controlsOverlay, active && !isRecording.get() && !isOrientationLocked)
        b.touchInterceptor.visibility = if (active) View.VISIBLE else View.GONE
        val needsActivation = AuthManager.needsActivation(requireContext())
        // The scan frame shows only when a camera is active, the frame is not suppressed, the USB
        // camera is ready (the phone camera always counts as ready), the setting is on, no
        // activation is needed and the frame is not disabled.
        val showScanFrame = active && !scanFrameSuppressed &&
            (cameraMode == ConnectionMode.BUILTIN || cameraReady) &&
            requireContext().applicationContext.getSharedPreferences("galneto_settings", 0)
                .getBoolean("show_scan_frame", true) &&
            !needsActivation && !scanFrameDisabled
        b.scanFrameOverlay.visibility = if (showScanFrame) View.VISIBLE else View.GONE
        b.activationOverlay.visibility = if (active && needsActivation) View.VISIBLE else View.GONE
        b.btnClose.isEnabled = true
        b.btnMore.isEnabled = true
        b.btnFullscreen.isEnabled = active || isFullscreen
        val canCapture = active && !isRecording.get()
        // The audio switch is USB only: hidden entirely in built-in mode. While recording or locked it
        // is INVISIBLE, which keeps its layout space.
        b.btnCapture.visibility = if (cameraMode == ConnectionMode.BUILTIN) {
            View.GONE
        } else if (!isRecording.get() && !isOrientationLocked) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        b.btnCapture.isEnabled = canCapture
        b.btnPhoto.visibility = View.GONE
        b.btnFlash.isEnabled = canCapture
        b.btnSwitchCamera.isEnabled = active
        // HD is the phone camera's recording setting; the USB camera has none.
        b.hdButton.visibility = if (cameraMode == ConnectionMode.BUILTIN) View.VISIBLE else View.GONE
        updateScanFrameStyle()
        // The debug overlay shows only for a USB camera that is connected and opened successfully.
        b.debugOverlay.visibility =
            if (cameraMode != ConnectionMode.USB || !usbDeviceConnected || !usbCameraOpenSuccess) View.GONE else View.VISIBLE
        updateFullscreenIcon()
        updateHintVisibility()
        updateCloseButton()
        updateRecordButtonColor()
        updateResolutionText()
        updateCaptureButtonText()
        updateModeLabel()
        refreshAuthVisibility()
        mainHandler.post(UsbCameraTask(this, 16))
    }

    /**
     * Binds the phone camera. Without HD it tries video, photo, preview and analysis, then drops
     * analysis, then binds video and preview only. With HD and recordOnly it binds video and
     * preview. With HD otherwise it tries photo, preview and analysis, then drops analysis.
     * analysisBound is true only when analysis was bound. The last bind of each path is not caught
     * and throws to the caller.
     */
    fun bindUseCases(cameraProvider: androidx.camera.lifecycle.d_2, recordOnly: Boolean) {
        bindingStartTime = System.currentTimeMillis()
        bindingAttemptTime = 0L
        // The rotation comes from the preview's display, then the activity's display, and is 0
        // otherwise.
        val rotation = binding?.viewFinder?.display?.rotation ?: activity?.display?.rotation ?: 0
        val hdRecording = requireContext().applicationContext.getSharedPreferences("galneto_settings", 0)
            .getBoolean("builtin_hd_recording", false)
        builtinHdRecording = hdRecording
        val tier = resolutionTiers[resolutionTierIndex]
        // With HD off, the preview targets the chosen tier's size, closest higher then lower. With
        // HD on, it uses the 16:9 default selector.
        val previewSelector = if (hdRecording) {
            null
        } else {
            ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy(Size(tier.width, tier.height), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build()
        }
        val defaultSelector = ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY).build()
        // Photos target 1920x1080 at 16:9.
        val captureSelector = ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build()

        val previewBuilder = N.d_2(7)
        val resolutionOption = l0_2.u0
        previewBuilder.b.t(resolutionOption, previewSelector ?: defaultSelector)
        val rotationOption = l0_2.n0
        val previewOptions: v0_2 = previewBuilder.b
        previewOptions.t(rotationOption, rotation)
        previewOptions.t(l0_2.o0, rotation)
        val preview: c0_2 = previewBuilder.d()
        preview.D(binding!!.viewFinder.surfaceProvider)

        val captureBuilder = N.d_2(6)
        captureBuilder.b.t(resolutionOption, captureSelector)
        captureBuilder.b.t(A.i0_2.c, 1)
        captureBuilder.b.t(rotationOption, rotation)
        imageCapture = captureBuilder.c()

        // Bitrate scales with the recorded pixel count, kept between 1.5 and 8 Mbit/s
        val recordWidth = if (hdRecording) tier.width else 1280
        // The bitrate is width x height x 1.93, clamped to the range 1.5 to 8 Mbit/s. Without HD,
        // 1280x720 gives 1,778,688. HD at 1080P gives 4,002,048, and HD at 4K gives 16,008,192,
        // which is clamped to 8,000,000.
        val bitrate = ((if (hdRecording) tier.height else 720).toLong() * recordWidth * 193L / 100L)
            .coerceIn(1500000L, 8000000L).toInt()
        val recorderBuilder = B0.g_2()
        // With HD, the tier's quality comes first, followed by three fixed fallbacks, with
        // duplicates removed. Without HD, only the tier's quality is listed.
        val qualitySelector = if (hdRecording) {
            A.I_2.w(
                listOf(qualityForIndex(resolutionTierIndex), O.g_2.f, O.g_2.e, O.g_2.d).distinct(),
                O.c_2.c
            )
        } else {
            A.I_2.w(listOf(qualityForIndex(resolutionTierIndex)), O.c_2(O.g_2.d, 3))
        }
        recorderBuilder.L(qualitySelector)
        recorderBuilder.M(bitrate)
        val recorder = O.D_2(
            (recorderBuilder.c as B0.g_2).j(),
            recorderBuilder.d as F.d_2,
            recorderBuilder.e as F.d_2
        )
        val videoBuilder = N.d_2(recorder)
        videoBuilder.b.t(rotationOption, rotation)
        videoCapture = O.L_2(P.a_2(B0_2.c(videoBuilder.b)))
        cameraProvider.g()

        // Prefer the back camera and fall back to the front one
        val selector: y.q_2
        // The availability checks are wrapped, so a throw counts as no camera. With neither the
        // back nor the front camera available, the bind fails.
        if (runCatching { cameraProvider.f(y.q_2.c) }.getOrDefault(false)) {
            selector = y.q_2.c
        } else {
            if (!runCatching { cameraProvider.f(y.q_2.b) }.getOrDefault(false)) {
                throw IllegalStateException("\u672a\u627e\u5230\u53ef\u7528\u7684\u5185\u7f6e\u6444\u50cf\u5934")
            }
            showToast(0, "\u672a\u627e\u5230\u540e\u7f6e\u6444\u50cf\u5934\uff0c\u5df2\u4f7f\u7528\u524d\u7f6e\u6444\u50cf\u5934")
            selector = y.q_2.b
        }
        cameraSelector = selector

        // Log the output sizes and recording profiles of every camera
        runCatching {
            // For diagnostics only: logs each camera's output sizes and recording profiles. Any
            // throw inside, such as a non-numeric camera id at toInt(), ends the loop without
            // affecting the bind.
            val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in manager.cameraIdList) {
                val characteristics = runCatching { manager.getCameraCharacteristics(id) }.getOrNull() ?: continue
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                val facingName = when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> "BACK"
                    CameraCharacteristics.LENS_FACING_FRONT -> "FRONT"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "EXT"
                    else -> "?"
                }
                val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val privSizes = runCatching { formatOutputSizes(configMap, ImageFormat.PRIVATE) }.getOrDefault("err")
                val yuvSizes = runCatching { formatOutputSizes(configMap, ImageFormat.YUV_420_888) }.getOrDefault("err")
                val jpegSizes = runCatching { formatOutputSizes(configMap, ImageFormat.JPEG) }.getOrDefault("err")
                val cameraIndex = id.toInt()
                val has1080 = CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_1080P)
                val has2160 = CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_2160P)
                val highProfile = runCatching {
                    val profile = CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH)
                    "${profile.videoFrameWidth}x${profile.videoFrameHeight}"
                }.getOrDefault("err")
                Logger.d(
                    "id=" + id + " facing=" + facingName + " PRIV=[" + privSizes + "] YUV=[" + yuvSizes +
                        "] JPEG=[" + jpegSizes + "] profileHIGH=" + highProfile + " has1080=" + has1080 +
                        " has2160=" + has2160
                )
            }
        }

        val capture = imageCapture
        val video = videoCapture
        // Both flags reset before binding, so an attempt that fails leaves them false.
        analysisBound = false
        recordOnlyBound = false
        var camera: LifecycleCamera?
        if (!hdRecording) {
            // Try four streams, then three, then preview + recording only
            val analysis = bindCamera(this, rotation)
            var bound = false
            if (analysis != null && capture != null && video != null) {
                camera = null
                try {
                    camera = bindUsbCamera(listOf<p0_2>(video, capture, preview, analysis), cameraProvider, selector)
                    analysisBound = true
                    bound = true
                } catch (e: Exception) {
                    val msg = "SMART \u56db\u6d41\u7ed1\u5b9a\u5931\u8d25\uff0c\u56de\u9000\u4e09\u6d41\uff08\u626b\u7801\u8d70\u6293\u5e27\uff09: " + e.message
                    Logger.d(msg, mapOf("err" to (e.message ?: "")))
                    try {
                        cameraProvider.g()
                    } catch (ignored: Throwable) {
                    }
                    bound = false
                }
            } else {
                camera = null
            }
            if (!bound && capture != null && video != null) {
                try {
                    camera = bindUsbCamera(listOf<p0_2>(video, capture, preview), cameraProvider, selector)
                    bound = true
                } catch (e: Exception) {
                    val msg = "SMART \u4e09\u6d41\u7ed1\u5b9a\u5931\u8d25\uff0c\u56de\u9000\u9884\u89c8+\u5f55\u50cf\u4e24\u6d41: " + e.message
                    Logger.d(msg, mapOf("err" to (e.message ?: "")))
                    try {
                        cameraProvider.g()
                    } catch (ignored: Throwable) {
                    }
                }
            }
            if (!bound) {
                camera = bindUsbCamera(listOfNotNull<p0_2>(video, preview), cameraProvider, selector)
            }
        } else if (recordOnly) {
            recordOnlyBound = true
            camera = bindUsbCamera(listOfNotNull<p0_2>(video, preview), cameraProvider, selector)
        } else {
            val analysis = bindCamera(this, rotation)
            var bound = false
            if (analysis != null && capture != null) {
                camera = null
                try {
                    camera = bindUsbCamera(listOfNotNull<p0_2>(capture, preview, analysis), cameraProvider, selector)
                    analysisBound = true
                    bound = true
                } catch (e: Exception) {
                    val msg = "\u4e09\u6d41\u7ed1\u5b9a\u5931\u8d25\uff0c\u56de\u9000\u4e24\u6d41\uff08\u626b\u7801\u8d70\u622a\u5c4f\uff09: " + e.message
                    Logger.d(msg, mapOf("err" to (e.message ?: "")))
                    try {
                        cameraProvider.g()
                    } catch (ignored: Throwable) {
                    }
                    bound = false
                }
            } else {
                camera = null
            }
            if (!bound) {
                camera = bindUsbCamera(listOfNotNull<p0_2>(capture, preview), cameraProvider, selector)
            }
        }

        // sensorOrientation keeps its previous value when no camera information is available.
        val boundCameraInfo: g0_2? = if (camera != null) camera.c.p else null
        sensorOrientation = if (boundCameraInfo != null) boundCameraInfo.a.b() else sensorOrientation

        // Check whether the recorder supports the selected resolution tier
        if (camera != null) {
            // When the recorder's supported qualities include the chosen tier, the tier is saved
            // as builtin_resolution_tier. Otherwise the result is only logged, and a failed query
            // is logged too.
            try {
                val recorderCameraInfo: L0_2 = camera.c.p
                val supported = B0.g_2(recorderCameraInfo).F(y.w.d)
                if (supported.isNotEmpty()) {
                    currentSupportedQualities = supported
                    if (supported.contains(qualityForIndex(resolutionTierIndex))) {
                        val tierIndex = resolutionTierIndex
                        requireContext().applicationContext.getSharedPreferences("galneto_settings", 0).edit()
                            .putInt("builtin_resolution_tier", tierIndex.coerceIn(0, 3)).commit()
                        val msg = "\u76ee\u6807\u6863\u4f4d " + resolutionTiers[resolutionTierIndex].label +
                            " \u652f\u6301\uff0c\u5df2\u6301\u4e45\u5316"
                        Logger.d(msg)
                    } else {
                        val msg = "Recorder \u4e0d\u652f\u6301 " + resolutionTiers[resolutionTierIndex].label +
                            "\uff0c\u9884\u89c8\u4fdd\u6301\u539f\u6863\uff0c\u5f55\u5236\u5c06\u81ea\u52a8\u56de\u9000"
                        Logger.d(msg, mapOf("supported" to supported.toString()))
                    }
                }
            } catch (e: Exception) {
                Logger.d("\u6821\u9a8c\u5f02\u5e38: " + e.message)
            }
        }

        // Final steps: PreviewSizeLogTask logs the sizes after 2 s, the stall check is armed with
        // its monitor 1 s out, and the preview's size feeds frameWidth and frameHeight.
        mainHandler.postDelayed(PreviewSizeLogTask(this, hdRecording, recordOnly, preview), 2000L)
        scheduleHide()
        frameCheckActive = true
        mainHandler.removeCallbacks(frameMonitorRunnable)
        mainHandler.postDelayed(frameMonitorRunnable, 1000L)
        previewUseCase = preview
        computePreviewSize(preview)
        mainHandler.post(UsbCameraTask(this, 23))
        mainHandler.postDelayed(UsbCameraTask(this, 24), 800L)
        val msg = "\u5185\u7f6e\u76f8\u673a\u5df2\u7ed1\u5b9a targetRotation=" + rotation + " fullscreen=" + isFullscreen +
            " tier=" + resolutionTiers[resolutionTierIndex].label + " scan=on frame=" + frameWidth + "x" + frameHeight
        Logger.d(
            msg,
            mapOf(
                "rotation" to rotation,
                "isFullscreen" to isFullscreen,
                "tier" to resolutionTiers[resolutionTierIndex].label
            )
        )
        BindStats.onCameraBound()
    }

    // ==================== 工具方法：updateResolutionLabel / updateScanFrameStyle / updateHintVisibility ====================

    /** 根据当前 [cameraMode] 显示分辨率名称；USB 相机找不到对应档位时显示“宽×高”。 */
    fun updateResolutionLabel() {
        // Example: a USB stream at 1600x1200 matches no tier and shows "1600×1200". binding must
        // exist.
        val b = binding!!
        val label = when (cameraMode) {
            ConnectionMode.USB ->
                resolutionTiers.firstOrNull { it.width == previewWidth && it.height == previewHeight }?.label
                    ?: "$previewWidth\u00d7$previewHeight"
            ConnectionMode.BUILTIN ->
                resolutionTiers.getOrNull(resolutionTierIndex)?.label ?: getString(R.string.resolution_default)
            ConnectionMode.NONE -> getString(R.string.resolution_default)
        }
        b.resolutionText.text = label
    }

    /** 根据当前 [cameraMode] 与“显示扫码框”开关同步扫码按钮颜色：
     *  已连接且开关开启时为蓝色，否则为白色文字和半透明描边 */
    fun updateScanFrameStyle() {
        val b = binding ?: return
        val root = b.scanButton
        val connected = cameraMode != ConnectionMode.NONE
            && requireContext().applicationContext
                .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("show_scan_frame", true)
        root.setTextColor(if (connected) 0xFF4AA8FF.toInt() else Color.WHITE)
        root.strokeColor = ColorStateList.valueOf(if (connected) 0xFF4AA8FF.toInt() else 0x66FFFFFF)
    }

    /** 扫码冷却拦截结果上报：写日志 + 提示用户间隔时间。 */
    fun reportDuplicateScan(trimmed: String, sinceLast: Long, cooldown: Long) {
        // The seconds are whole numbers: a 2500 ms cooldown reads as 2.
        Logger.d("同条码冷却拦截 code=$trimmed elapsed=${sinceLast}ms cooldown=$cooldown")
        showHint("同条码需间隔 ${(cooldown / 1000).toInt()} 秒扫码")
    }

    /** 未连接且不在连接中时显示提示文字，否则隐藏。 */
    fun updateHintVisibility() {
        activity?.findViewById<View>(R.id.scanURLHintText)?.visibility =
            if (cameraMode == ConnectionMode.NONE && !connecting) View.VISIBLE else View.GONE
    }

    // ==================== capture() ====================

    /** 统一入口。
     *
     *  正在录制时拍照存到与视频对应的路径，并附带当前录制时长。
     */
    fun capture(barcodeUrl: String? = null) {
        // wm is the watermark text for a photo taken during a recording. Example: 75 s into a
        // recording gives minute 1, second 15; under a minute only seconds appear, and a negative
        // span counts as 0. For USB, a photo taken while recording goes next to the video, and
        // otherwise a barcode URL names the file.
        if (promptActivation("拍照")) return
        val wm = if (isRecording.get()) {
            var elapsed = (System.currentTimeMillis() - recordStartTime) / 1000
            if (elapsed < 0L) elapsed = 0L
            val mins = elapsed / 60
            val secs = elapsed % 60
            if (mins > 0) "视频第${mins}分${secs}秒" else "视频第${secs}秒"
        } else null

        when (cameraMode) {
            ConnectionMode.NONE -> showToast(0, getString(R.string.camera_not_connected))
            ConnectionMode.USB -> {
                playShutterSound()
                val jpegFile = if (isRecording.get() && currentFilePath != null) {
                    File(CameraUiUtils.photoPathForVideo(currentFilePath!!))
                } else if (barcodeUrl != null) {
                    File(CameraUiUtils.createNamedPhotoPath(requireContext(), barcodeUrl))
                } else {
                    File(CameraUiUtils.createPhotoFilePath(requireContext()))
                }
                engine.takePicture(jpegFile, CompleterTask(this, barcodeUrl, wm, 2, false))
            }
            ConnectionMode.BUILTIN -> {
                // The volatile frame fields are copied once so the check and the worker see the
                // same buffer and size.
                // The analyzer's last NV21 frame and its unrotated size (frameWidth/frameHeight are the preview's).
                val jpeg = lastFrame
                val w = lastFrameWidth
                val h = lastFrameHeight
                // Setting autoConnectPaused keeps checkBuiltInFrameStall idle while
                // RecordingWorker converts and saves the frame on backgroundExecutor.
                if (jpeg != null && w > 0 && h > 0) {
                    autoConnectPaused = true
                    playShutterSound()
                    backgroundExecutor.execute(RecordingWorker(this, barcodeUrl, jpeg, w, h, wm))
                } else {
                    showToast(0, "相机未就绪")
                }
            }
        }
    }

    /**
     * Handles the close/connect button. With no camera, it connects when devices exist. With the
     * phone camera, it stops and releases. With USB, a recording is only stopped and
     * pendingRecordReset set; otherwise a stuck or dead stream goes to onWatchdogStall, and a live
     * one is closed while the overlay timer runs.
     */
    fun stopCapture() {
        when (cameraMode) {
            ConnectionMode.NONE -> {
                // 未连接→检测设备
                val devices = engine.listDevices()
                if (devices.isEmpty()) {
                    showToast(0, getString(R.string.no_camera_detected))
                    refreshUsbDevice()
                } else { startScan() }
            }
            ConnectionMode.BUILTIN -> {
                // 录制中→停止录制+关闭相机
                if (isRecording.get()) stopBuiltInRecording()
                releaseCamera(true)
            }
            // 已连接→停止录制+关闭相机
            ConnectionMode.USB -> {
                if (isRecording.get()) {
                    pendingRecordReset = true
                    cameraReadyPending = false
                    mainHandler.removeCallbacks(cameraReadyTask)
                    stopUsbRecording()
                } else {
                    cameraReadyPending = false
                    mainHandler.removeCallbacks(cameraReadyTask)
                    if (connecting && !cameraOpened) {
                        Logger.d(
                            "点击关闭：连接中，触发超时兜底（native callback 可能已无响应）",
                            mapOf("connecting" to connecting, "cameraOpened" to cameraOpened),
                        )
                        mainHandler.removeCallbacks(hideControlsTask)
                        onWatchdogStall(0, "连接中点击关闭，native 可能挂死")
                        return
                    }
                    val opened = cameraOpened
                    val frames = currentSeq
                    val stuckStatus = runCatching { engine.cameraOpened }.getOrDefault(false)
                    val message = "点击关闭 USB：cameraOpened=$opened frames=$frames engineOpen=$stuckStatus"
                    Logger.d(
                        message,
                        mapOf("cameraOpened" to cameraOpened, "frameCount" to currentSeq),
                    )

                    // lastFrameTime uses elapsedRealtime. A value of 0 means no frame yet and
                    // counts as infinitely old.
                    val sinceLastFrame = if (lastFrameTime == 0L) {
                        Long.MAX_VALUE
                    } else {
                        SystemClock.elapsedRealtime() - lastFrameTime
                    }
                    // 流已停止（不健康或超过 1.5 秒无新帧）时交给看门狗处理
                    if (cameraOpened && (!healthy || sinceLastFrame > 1500L)) {
                        onWatchdogStall(0, "用户关闭时流已死（healthy=$healthy, 距最后帧=${sinceLastFrame}ms）")
                        return
                    }

                    binding!!.apply { previewOverlay.visibility = View.GONE; statusOverlay.visibility = View.GONE; recordButton.visibility = View.GONE }
                    cameraReadyPending = false
                    mainHandler.removeCallbacks(cameraReadyTask)
                    mainHandler.removeCallbacks(frameRunnable)
                    closeRequested = true
                    restoreBottomNav()
                    mainHandler.removeCallbacks(hideOverlayTask)
                    mainHandler.postDelayed(hideOverlayTask, 3000)
                    engine.closeCamera()
                }
            }
        }
    }

    // ==================== Lifecycle the pieces lack ====================

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is set here, before onViewCreated runs. The USB TextureView becomes previewView,
        // and its surface listener feeds the engine.
        val b = CameraLayoutBinding.inflate(inflater, container, false)
        binding = b
        instanceActive = true
        previewView = b.usbPreview
        b.usbPreview.surfaceTextureListener = previewTextureListener
        return b.root
    }

    /** The preview TextureView's surface is the one the USB camera library draws the picture into. */
    private val previewTextureListener = object : TextureView.SurfaceTextureListener {
        // A Surface over the texture goes to the engine, the transform is applied, and an open
        // camera starts drawing into it now.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            val surface = Surface(texture)
            engine.previewSurface = surface
            applyUsbPreviewTransform()
            // An open camera gets it now; a later open adds it in UsbStateCallback.
            if (engine.cameraOpened) runCatching { engine.cameraHelper?.addSurface(surface, false) }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) =
            applyUsbPreviewTransform()

        // Returning true lets TextureView release the SurfaceTexture; the Surface wrapper is
        // released here.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // removeSurface also clears engine.previewSurface.
            engine.previewSurface?.let { engine.removeSurface(it); it.release() }
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    override fun onDestroyView() {
        // View-only timers go with the view; recording and USB tasks outlive it.
        for (task in listOf<Runnable>(clockTask, hideMessageRunnable, clearMessageRunnable, hideOverlayHintTask,
                focusTask, frameMonitorRunnable, uiRefreshTask)) {
            mainHandler.removeCallbacks(task)
        }
        unregisterUsbPermissionReceiver()
        if (batteryReceiverRegistered) {
            runCatching { requireContext().unregisterReceiver(batteryReceiver) }
            batteryReceiverRegistered = false
        }
        backPressCallback?.remove()
        backPressCallback = null
        // releaseCamera uses binding, so it runs before binding is cleared, and its failures are
        // ignored.
        if (cameraMode == ConnectionMode.BUILTIN) {
            runCatching { releaseCamera(false) }
        }
        viewCreated = false
        binding = null
        previewView = null
        super.onDestroyView()
    }

    /**
     * mainHandler is this fragment's own Handler, so removeCallbacksAndMessages(null) clears only
     * its own posts. The recording stop and camera close come first, then the players, the
     * SoundPool and two executors are released.
     */
    override fun onDestroy() {
        instanceActive = false
        if (isRecording.get() && cameraMode == ConnectionMode.USB) runCatching { stopUsbRecording() }
        if (cameraOpened) runCatching { engine.closeCamera() }
        stopKeepAliveService()
        // The fragment is gone for good: nothing it posted may run after this.
        mainHandler.removeCallbacksAndMessages(null)
        for (player in listOf(openSoundPlayer, closeSoundPlayer, errorPlayer, hintPlayer, recordPlayer, mediaPlayer,
                recordStopPlayer, scanBeepPlayer, shutterPlayer)) {
            runCatching { player?.release() }
        }
        runCatching { soundPool?.release() }
        soundPool = null
        workExecutor.shutdown()
        backgroundExecutor.shutdown()
        super.onDestroy()
    }

    // ==================== Names other files use, joined to the member that does the job ====================

    /** Toast on the main thread; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1). */
    fun showToast(duration: Int, text: String) {
        // Returns silently when detached. Off the main thread the toast is posted, and
        // lastToastTime records the request time.
        val ctx = context?.applicationContext ?: return
        lastToastTime = System.currentTimeMillis()
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            Toast.makeText(ctx, text, duration).show()
        } else {
            mainHandler.post { Toast.makeText(ctx, text, duration).show() }
        }
    }

    /**
     * A null tag becomes an empty string, which startUsbRecording treats as no custom name.
     */
    fun handleRecordClick(tag: String?) = toggleRecording(tag ?: "")

    fun refreshAuthVisibility() = updateAuthBanner()

    fun updateResolutionText() = updateResolutionLabel()

    fun updateHintLayout(forceHide: Boolean) = updateHint(forceHide)

    fun setFullscreen(silent: Boolean) = enterFullscreen(silent)

    fun computePreviewSize(useCase: SizeSupplier) = updateFrameSize(useCase)

    fun stopBuiltinRecording() = stopBuiltInRecording()

    fun startBuiltinRecording(fileName: String?) = startBuiltInRecording(fileName)

    fun releaseBuiltinCamera(showOverlay: Boolean) = releaseCamera(showOverlay)

    fun openCamera() = switchToBuiltinCamera()

    fun startBuiltinCamera() = switchToBuiltinCamera()

    fun getScanRect(vw: Int, vh: Int, deg: Int): Rect = computeCropRect(vw, vh, deg)

    fun isMirrorEnabled(): Boolean = isMirrored()

    fun productIdHex(device: UsbDevice): String = getProdId(device)

    fun qualityForIndex(tier: Int): Quality = qualityForTier(tier)

    fun bindCamera(fragment: UsbCameraFragment, rotation: Int): ImageAnalysis? = createImageAnalysis(fragment, rotation)

    /** Mirror switch of the current mode: mirror_usb for the USB camera, mirror_builtin for the phone camera. */
    fun isMirrored(): Boolean = if (cameraMode == ConnectionMode.BUILTIN) mirrorBuiltin else mirrorUsb

    /**
     * Uses recordAudio for the phone camera and audioEnabled for USB.
     */
    fun isAudioEnabled(): Boolean = if (cameraMode == ConnectionMode.BUILTIN) recordAudio else audioEnabled

    /**
     * A USB start that is still pending counts as active.
     */
    fun isRecordingActive(): Boolean = isRecording.get() || delayedStopPending

    /** Whether the view is upside down (device rotated to 180°). */
    fun isUpsideDown(): Boolean {
        // True for display rotations 180 and 270; false without an activity or a display.
        @Suppress("DEPRECATION")
        val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: return false
        return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
    }

    /** Licence gate for a user action: asks for activation and reports true when the action must stop. */
    fun isActionBlocked(action: String): Boolean = promptActivation(action)

    /** Shows the activation dialog when the licence still needs activation; true means blocked. */
    fun promptActivation(action: String): Boolean {
        // A detached fragment blocks every action. When activation is not needed, the action goes
        // through. The dialog's positive button opens activation through DialogClickHandler kind
        // 0.
        val ctx = context ?: return true
        if (!AuthManager.needsActivation(ctx)) return false
        Logger.d("AUTH", "UsbCameraFragment.promptActivation", "未激活，拦截操作：$action")
        android.app.AlertDialog.Builder(requireContext())
            .setMessage("使用「$action」需要先激活")
            .setPositiveButton("去激活", DialogClickHandler(this, 0))
            .setNegativeButton("取消", null)
            .show()
        return true
    }

    /** Restricted licence: the activation overlay and button show and the scan frame is hidden. */
    fun applyAuthRestriction(restricted: Boolean) {
        // An unrestricted licence redraws the scan frame at its computed size.
        val b = binding ?: return
        b.btnConnect.visibility = if (restricted) View.VISIBLE else View.GONE
        b.activationOverlay.visibility = if (restricted && cameraMode != ConnectionMode.NONE) View.VISIBLE else View.GONE
        if (restricted) b.scanFrame.visibility = View.GONE else updateScanFrame()
    }

    /** Settings that may have changed on the settings tab are read again. */
    fun applySettings() {
        // fullscreenPreferred keeps its current value when the key was never stored; the other
        // flags default to false.
        val ctx = context ?: return
        val prefs = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
        fullscreenPreferred = prefs.getBoolean("fullscreen_preferred", fullscreenPreferred)
        mirrorUsb = prefs.getBoolean("mirror_usb", false)
        mirrorBuiltin = prefs.getBoolean("mirror_builtin", false)
        recordAudio = prefs.getBoolean("record_audio", false)
        barcodeScanner?.applySettings()
        if (binding != null) {
            updateTagButton()
            updateScanFrame()
        }
    }

    /** Lists the attached USB cameras and refreshes the idle-state UI. */
    fun refreshUsbDevice() {
        // usbAttached updates even without a view. The loading view hides only while idle and not
        // connecting.
        val devices = runCatching { engine.listDevices() }.getOrDefault(emptyList())
        usbAttached = devices.isNotEmpty()
        val b = binding ?: return
        if (cameraMode == ConnectionMode.NONE && !usbConnecting) b.loadingView.visibility = View.GONE
        updateControls()
        refreshUi()
    }

    fun refreshConnectState() = refreshConnectingUi()

    /** While a connect is running the connect button is disabled and the spinner shown. */
    fun refreshConnectingUi() {
        // The spinner shows while connecting or while waiting for permission.
        val b = binding ?: return
        val connectingNow = usbConnecting || usbPermissionPending
        b.connectingProgress.visibility = if (connectingNow) View.VISIBLE else View.GONE
        b.btnConnect.isEnabled = !connectingNow
        updateControls()
    }

    /** No camera: overlays back to the idle state. */
    fun showIdleState() {
        val b = binding ?: return
        b.loadingView.visibility = View.GONE
        b.recordButton.visibility = View.GONE
        refreshUsbDevice()
    }

    fun startConnect() = connectUsbCamera()

    /** Devices are attached: connect the first one (stopCapture's "not connected" branch). */
    fun startScan() = connectUsbCamera()

    /** Home tab "start": the camera tab's connect/close toggle, when nothing is open. */
    fun startSession() {
        // The session flags come from syncSessionFlags in updateControls, so they are as fresh as
        // the last UI update. With no camera, stopCapture connects the first device.
        if (sessionRunning || sessionStarting) return
        if (cameraMode == ConnectionMode.NONE) stopCapture()
    }

    /** Home tab "stop": the same toggle closes the camera (and ends a recording first). */
    fun stopSession() {
        // Ignored while a close is already requested or when nothing is open; otherwise
        // stopCapture closes the current camera.
        if (sessionStopping || cameraMode == ConnectionMode.NONE) return
        stopCapture()
    }

    // ==================== Fields other files read that no piece declared ====================
    /** USB attach/detach receiver, registered in onStart. */
    var usbReceiver: UsbReceiver? = null
    /** onStart: refresh the device list (same job as UsbCameraWatchdog kind 2). */
    val connectRunnable: UsbCameraWatchdog get() = reopenTask
    /** Attach-storm quiet timer (UsbCameraTask kind 4). */
    @JvmField val sessionTimeoutRunnable: UsbCameraTask = permissionTask
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; onStart
     * registers it and onStop unregisters it.
     */
    val authPrefsListener = UsbCameraPrefsListener(this)
    val connectionListener = TaggedHandler(this, 0)
    /** When the current USB stop was requested (0 = none pending). */
    @Volatile var lastScanTime = 0L
    @Volatile var lastTriggerMillis = 0L
    @JvmField @Volatile var lastProbeMillis = 0L
    @JvmField @Volatile var lastSceneCheckMillis = 0L
    @JvmField @Volatile var stableCheckCount = 0
    @JvmField @Volatile var beepPlayed = false
    @JvmField @Volatile var pendingStopTask: Runnable? = null
    @JvmField @Volatile var connectAttempts2 = 0
    // USB attach-storm detection (UsbReceiver kind 1)
    @JvmField @Volatile var burstCount = 0
    @JvmField @Volatile var lastAttachMillis = 0L
    @JvmField @Volatile var stormFlag = false
    @JvmField @Volatile var lastRetryTime = 0L
    /** Quiet time (ms) after an attach storm before the 720P reconnect. */
    @JvmField @Volatile var stormQuietMs = 3000L
    // TaggedHandler busy-interface retry
    @JvmField @Volatile var busyRetryCount = 0
    @JvmField val retryRunnable: UsbCameraTask = cameraReadyTask
    @JvmField val scheduleRetryRunnable: UsbCameraTask = postRecoveryTask
    /** Size capabilities read once per session (CameraStateTask). */
    @JvmField val cameraEventLog = java.util.concurrent.atomic.AtomicReference<Any?>(null)
    @JvmField var forceVideoProcessing = false
    // Built-in analysis frames (AnalysisFrameTask)
    @JvmField @Volatile var analysisPaused = false
    @JvmField var frameCapture: BuiltInFrameRecorder? = null
    @JvmField var recordFrameBuffer: ByteArray? = null
    @JvmField var captureFrameBuffer: ByteArray? = null
    @JvmField var rotationDisabled = false
    @JvmField var planeLogCount = 0
    @JvmField @Volatile var lastFrameWidth = 0
    @JvmField @Volatile var lastFrameHeight = 0
    @JvmField @Volatile var sessionRunning = false
    @JvmField @Volatile var sessionStarting = false
    @JvmField @Volatile var sessionStopping = false

    /** Scanning is skipped while paused, restricted or a recording switch is in progress. */
    fun shouldSkipScan(): Boolean = analysisPaused || busy || barcodeScanner?.paused == true

    /**
     * These derived flags are read by startSession and stopSession and refreshed on every
     * updateControls.
     */
    private fun syncSessionFlags() {
        sessionRunning = cameraOpened || cameraMode != ConnectionMode.NONE
        sessionStarting = usbConnecting || usbPermissionPending
        sessionStopping = closeRequested
    }

    /** Asks for USB permission; the receiver runs the action on grant and retries up to 3 times. */
    fun requestUsbPermission(device: UsbDevice, attempt: Int, action: DeferredCallback) {
        // The attempt number is the PendingIntent request code, so each retry has its own
        // PendingIntent. FLAG_MUTABLE lets the system add the device and grant extras to the
        // intent, which is addressed to this package with setPackage.
        val ctx = requireContext()
        val manager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        unregisterUsbPermissionReceiver()
        val receiver = UsbPermissionReceiver(this, device, attempt, action)
        usbPermissionReceiver = receiver
        ReceiverCompat.registerReceiver(ctx, receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName)
        val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_MUTABLE
        manager.requestPermission(device, android.app.PendingIntent.getBroadcast(ctx, attempt, intent, flags))
    }

    fun unregisterUsbReceiver() = unregisterUsbPermissionReceiver()

    /** Activation came back OK: connect again. */
    fun reconnect() = reconnect(true)

    /**
     * With manual true, hardwareGateClosed is set, and the next connectUsbCamera treats it as a
     * request to clear the hardware counters. The phone camera is rebound instead, and nothing
     * happens while a USB camera is open.
     */
    fun reconnect(manual: Boolean) {
        if (binding == null) return
        if (cameraMode == ConnectionMode.BUILTIN) {
            rebindCamera()
            return
        }
        if (manual) hardwareGateClosed = true
        if (!cameraOpened) connectUsbCamera()
    }

    /** Built-in camera: use cases bound again with the current provider. */
    fun rebindCamera() {
        // Does nothing without a provider, outside phone-camera mode or without a view.
        // bindUseCases throws when every bind fails.
        val provider = cameraProvider ?: return
        if (cameraMode != ConnectionMode.BUILTIN || binding == null) return
        runCatching { provider.g() }
        bindUseCases(provider, false)
    }

    fun recoverCamera() {
        if (cameraMode == ConnectionMode.BUILTIN) rebindCamera() else reconnect(false)
    }

    /** UsbCameraTask 27, posted by CaptureResultCallback on the CameraX recording's Start event: the recording has begun. */
    fun refreshPreview() = onRecordStarted()

    /**
     * Saves, relabels and rebinds only the phone camera; the USB camera takes the new size at its
     * next open.
     */
    fun onResolutionChanged() {
        persistResolution()
        updateResolutionLabel()
        if (cameraMode == ConnectionMode.BUILTIN) rebindCamera()
    }

    /** Saves the chosen resolution tier for the current mode. */
    fun persistResolution() {
        // Both keys store resolutionTierIndex; openUsbDevice and onViewCreated read the USB key
        // back, clamped to 0..3.
        val key = if (cameraMode == ConnectionMode.BUILTIN) "builtin_resolution_tier" else "usb_resolution_tier"
        requireContext().applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .edit().putInt(key, resolutionTierIndex).apply()
    }

    /** A recording stopped (saved or not): UI and flags back to idle. */
    fun onRecordStopped(saved: Boolean) {
        // All recording flags and timers return to idle before the view is touched. Without a view
        // it stops there and pendingStallReason stays set. A saved recording plays the stop tone,
        // and a stall seen during the recording is replayed last, once the UI is idle.
        isRecording.set(false)
        delayedStopPending = false
        lastScanTime = 0L
        mainHandler.removeCallbacks(detachRunnable)
        mainHandler.removeCallbacks(stallCheckTask)
        mainHandler.removeCallbacks(maxDurationRunnable)
        mainHandler.removeCallbacks(delayedStopRunnable)
        busy = false
        closing = false
        barcodeScanner?.paused = false
        Logger.d("VIDEO", "UsbCameraFragment.onRecordStopped", "录制结束 saved=$saved")
        val b = binding ?: return
        b.recordIndicator.visibility = View.GONE
        b.recordingIndicator.visibility = View.GONE
        b.tvTimer.visibility = View.GONE
        setRecordButtonState(false)
        if (saved) playBeep(false)
        setControlsLocked(false)
        updateControls()
        pendingStallReason?.let { reason ->
            pendingStallReason = null
            onWatchdogStall(0, reason)
        }
    }

    fun notifyRecordStarted() = onRecordStarted()

    /** A delayed stop ran: stop now if still recording. */
    /** The encoder began (DeferredAction 0 cancelled the start timeout): the recording is on. */
    fun finishDelayedStop() {
        // Same effect as notifyRecordStarted and refreshPreview: onRecordStarted runs directly.
        onRecordStarted()
    }

    /** After post-processing the scanner and preview carry on. */
    fun restoreSession() {
        // Clears busy and the scanner pause that a photo or a failed start set, then refreshes the
        // controls when a view exists.
        busy = false
        barcodeScanner?.paused = false
        if (binding != null) updateControls()
    }

    /** Files from earlier crashed recordings (empty or unfinished) are removed. */
    fun cleanupExpired() {
        // Only empty files other than the current recording are deleted; a missing media directory
        // ends the call.
        val dir = runCatching { CameraUiUtils.getMediaDir(requireContext()) }.getOrNull() ?: return
        dir.listFiles()?.forEach { f ->
            if (f.isFile && f.length() == 0L && f.absolutePath != currentFilePath) f.delete()
        }
    }

    /**
     * Clears the user-stop flag and stamps the start time before the HD record-only bind.
     */
    fun prepareBuiltInCapture() {
        userStoppedRecording.set(false)
        recordStartTime = System.currentTimeMillis()
    }

    /**
     * Restarts the built-in stall monitor 1 s out, dropping any earlier post of it.
     */
    fun scheduleRetry() {
        mainHandler.removeCallbacks(autoHideTask)
        mainHandler.postDelayed(autoHideTask, 1000L)
    }

    /** Built-in camera: the analysis stream stops before a rebind. */
    fun disconnectCamera() {
        // useCasesBound false keeps checkBuiltInFrameStall idle until the use cases are marked
        // bound again.
        runCatching { camera2?.clearAnalyzer() }
        useCasesBound = false
    }

    /**
     * Acts only when the same recording object is still current and the flag is still set. It then
     * clears both references and reports the recording as not saved.
     */
    fun onBuiltInRecordingStopTimeout(rec: Any?) {
        if (recording === rec && isRecording.get()) {
            recording = null
            builtInRecording = null
            onRecordStopped(false)
        }
    }

    fun setRecordButtonState(recordingNow: Boolean) {
        val b = binding ?: return
        b.btnRecord.text = getString(if (recordingNow) R.string.record_stop else R.string.btn_start_recording)
        updateRecordButtonColor()
    }

    /**
     * btnRecord stays enabled so a recording can still be stopped while the rest is locked.
     */
    fun setControlsLocked(locked: Boolean) {
        val b = binding ?: return
        CameraUiUtils.setEnabledRecursive(b.normalControls, !locked)
        b.btnRecord.isEnabled = true
    }

    /**
     * The two button bars show unless a tap on the preview hid them (controlsVisible); [forced]
     * (recording, orientation lock) shows them in any case.
     */
    fun setControlsVisible(forced: Boolean) {
        val b = binding ?: return
        if (forced) controlsVisible = true
        val visibility = if (controlsVisible) View.VISIBLE else View.GONE
        b.centerBar.visibility = visibility
        b.buttonBar.visibility = visibility
    }

    /** touchInterceptor: a tap on the preview hides or brings back the button bars. */
    fun toggleControls() {
        // Ignored while recording or while the orientation is locked, because the bars are forced
        // visible then.
        if (isRecording.get() || isOrientationLocked) return
        controlsVisible = !controlsVisible
        setControlsVisible(false)
    }

    /**
     * Hides or shows the status and navigation bars and sets both fullscreen flags to match.
     */
    fun setImmersive(on: Boolean) {
        val window = activity?.window ?: return
        val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView) ?: return
        if (on) controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        else controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        fullscreen = on
        isFullscreen = on
    }

    /** applyLayoutMode's flag is fullscreen: the bars become side columns over the preview. */
    fun applyFullscreenLayout(on: Boolean) = applyLayoutMode(on)

    /**
     * Only the USB view needs a manual transform; the scan frame is resized for both modes.
     */
    fun updatePreviewLayout() {
        if (cameraMode == ConnectionMode.USB) applyUsbPreviewTransform()
        updateScanFrame()
    }

    /** Leaving fullscreen: system bars back (same job as setImmersive). */
    fun setSystemBarsLight(hidden: Boolean) = setImmersive(hidden)

    /** Leaving fullscreen: the fullscreen status bar (clock, battery) goes and its updates stop. */
    fun hideStatusBanner() {
        // Stops the clock and battery updates along with the bar.
        binding?.fullscreenStatusBar?.visibility = View.GONE
        binding?.statusBanner?.visibility = View.GONE
        mainHandler.removeCallbacks(clockTask)
        if (batteryReceiverRegistered) {
            runCatching { requireContext().unregisterReceiver(batteryReceiver) }
            batteryReceiverRegistered = false
        }
    }

    fun updateFullscreenIcon() {
        val b = binding ?: return
        b.fullscreenButton.text = getString(if (fullscreen) R.string.fullscreen_exit else R.string.fullscreen_enter)
    }

    fun updateModeUi() {
        updateModeLabel()
        updateCloseButton()
        updateHdButton()
    }

    /**
     * Cancelling the running animation stops an earlier fade from hiding this text. The hint hides
     * 2.5 s later through hideOverlayHintTask.
     */
    fun showHint(text: String) {
        val b = binding ?: return
        b.hintView.animate().cancel()
        b.hintView.alpha = 1f
        b.hintView.text = text
        b.hintView.visibility = View.VISIBLE
        mainHandler.removeCallbacks(hideOverlayHintTask)
        mainHandler.postDelayed(hideOverlayHintTask, 2500L)
    }

    /**
     * UsbCameraTask kind 26, the same kind postDelayedRefresh posts as a separate object. It is
     * initialised with the other fields at construction, before any method can post it.
     */
    private val hideOverlayHintTask = UsbCameraTask(this, 26)

    /**
     * The start tone comes from mediaPlayer and the stop tone from recordStopPlayer; a missing
     * player stays silent.
     */
    fun playBeep(start: Boolean) {
        restartPlayer(if (start) startSoundPlayer else stopSoundPlayer)
    }

    fun playReconnectBeep() {
        restartPlayer(errorPlayer)
    }

    /**
     * The SoundPool is the fallback when the capture player is missing or fails to start.
     */
    fun playShutterSound() {
        if (!restartPlayer(captureSoundPlayer)) {
            soundPool?.play(shutterSoundId, 1f, 1f, 1, 0, 1f)
        }
    }

    /** Last accepted scan code (ScanAndAuthHandler's duplicate check). */
    @JvmField
    @Volatile var getExecutor: String? = null
}
