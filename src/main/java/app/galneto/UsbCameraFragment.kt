package app.galneto

import android.content.Context
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.usb.UsbDevice
import android.media.MediaPlayer
import android.media.SoundPool
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import androidx.camera.lifecycle.d_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.b0_2
import app.camera.MainThreadTask
import app.camera.TaggedHandler
import app.capture.CaptureSession
import app.capture.CaptureState
import app.crash.Logger
import app.imageanalysis.CameraPipeline
import app.imageanalysis.CameraUseCases
import app.imageanalysis.ImageAnalysisUseCase
import app.imageanalysis.SizeSupplier
import app.media.BuiltInFrameRecorder
import app.media.WatermarkRenderer
import app.recording.FrameAnalyzer
import app.recording.VideoRecorder
import app.galneto.databinding.CameraLayoutBinding
import app.uvc.EngineSize
import app.uvc.UvcEngine
import app.uvc.ValueFormatter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * USB 摄像头预览与录制 Fragment，支持 UVC 外接摄像头与内置相机两种模式。
 */
class UsbCameraFragment : Fragment() {

    val primaryLauncher = registerForActivityResult(b0_2(2), ResultCallback(this, 3))
    val secondaryLauncher = registerForActivityResult(b0_2(3), ResultCallback(this, 0))

    val uvc: app.uvc.UvcEngine = app.uvc.UvcEngine()
    var previewWidth = 1920
    var previewHeight = 1080
    var frameRate = 30

    // 预览分辨率档位（宽、高、帧率、名称）
    val resolutionTiers: List<ResolutionTier> = listOf(
        ResolutionTier(1280, 720, 30, "720P"),
        ResolutionTier(1920, 1080, 30, "1080P"),  // 默认
        ResolutionTier(2560, 1440, 15, "2K"),
        ResolutionTier(3840, 2160, 10, "4K")
    )
    /**
     * Index 1 is the 1080P tier, matching the 1920x1080 @ 30 defaults above.
     */
    var resolutionTierIndex = 1  // 默认 1080P

    val cameraExecutor by lazy(LazyInitializer(0))

    @Volatile
    var cameraMode = ConnectionMode.NONE  // 当前连接模式
    val recording3 = AtomicBoolean(false)
    @Volatile
    var selectedDeviceIndex = -1
    @Volatile
    var captureMode = CaptureMode.RECORD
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

    val hideOverlayTask = FragmentRunnable(this, 8)
    val delayedStopRunnable = FragmentRunnable(this, 9)
    val recordedFiles = ArrayList<Any?>()
    var controlsVisible = true
    val statusRunnable = FragmentRunnable(this, 10)
    val detachRunnable = FragmentRunnable(this, 11)
    val captureState = CaptureState()
    val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    val backgroundExecutor by lazy(LazyInitializer(1))
    val ioExecutor by lazy(LazyInitializer(2))
    val analysisExecutor by lazy(LazyInitializer(3))
    val userStoppedRecording = AtomicBoolean(false)
    @Volatile
    var jpegQuality = 90
    val fragmentListener = FragmentListener(this, 2)
    val autoHideTask = FragmentTask(this, 0)
    val cameraReadyTask = FragmentRunnable(this, 1)
    val watchdogTask = FragmentRunnable(this, 2)
    val clearMessageRunnable = FragmentTask(this, 4)
    val hideMessageRunnable = FragmentTask(this, 3)
    val resetRunnable = FragmentTask(this, 5)
    var lastCameraState = "OPENED"
    var reconnectDelayMs = 8000L
    val frameRunnable = FragmentTask(this, 7)
    val reopenTask = FragmentTask(this, 2)
    val stallCheckTask = FragmentTask(this, 6)
    val mainThreadTask = MainThreadTask(this, 15)
    val uiRefreshTask = FragmentTask(this, 8)
    val postRecoveryTask = FragmentRunnable(this, 3)
    val permissionTask = FragmentRunnable(this, 4)
    val recordTimerTask = FragmentRunnable(this, 5)
    val surfaceTask = FragmentTask(this, 1)
    val defaultObserver = FragmentObserver(this, 0)
    val fragmentCallback = FragmentCallback(this)
    val previewRestartTask = FragmentRunnable(this, 6)
    val recordStopTask = FragmentRunnable(this, 7)

    @Volatile
    var previewStarted = false
    @Volatile
    var currentFilePath: String? = null
    @Volatile
    var previewRotation = 0
    @Volatile
    var openSoundPlayer: MediaPlayer? = null
    var lastClickTime = 0L
    @Volatile
    var closeSoundPlayer: MediaPlayer? = null
    var lastToastTime = 0L
    @Volatile
    var startSoundPlayer: MediaPlayer? = null
    var recordStartTime = 0L
    @Volatile
    var stopSoundPlayer: MediaPlayer? = null
    var recordPausedTime = 0L
    @Volatile
    var captureSoundPlayer: MediaPlayer? = null
    @Volatile
    var lastUsbEventTime = 0L
    @Volatile
    var errorSoundPlayer: MediaPlayer? = null
    @Volatile
    var deviceName: String? = null
    @Volatile
    var beepPlayer: MediaPlayer? = null
    @Volatile
    var lastReconnectTime = 0L
    @Volatile
    var soundLoaded = false
    @Volatile
    var soundPool: SoundPool? = null
    var taggedHandler: TaggedHandler? = null
    @Volatile
    var lastFrameLogTime = 0L
    @Volatile
    var shutterSoundId = 0
    @Volatile
    var openStartTime = 0L
    var textureView: TextureView? = null
    // 关闭后是否需要重新打开（pendingReopen）
    var detachFlag = false
    var previewSurface: Surface? = null
    @Volatile
    var usbDeviceId = 0
    var cameraProvider: d_2? = null
    var imageAnalysis: ImageAnalysisUseCase? = null
    var frameAnalyzer: FrameAnalyzer? = null
    var videoRecorder: VideoRecorder? = null
    var activeObserver: FragmentObserver? = null
    var cameraUseCases: CameraUseCases? = null
    @Volatile
    var deviceState: DeviceState? = null
    var retryCount = 0
    var watermarkRenderer: WatermarkRenderer? = null
    var lastStatusTime = 0L
    @Volatile
    var statusVisible = false
    @Volatile
    var analysisWidth = 0
    var previewController: PreviewController? = null
    @Volatile
    var capturing = false
    @Volatile
    var analysisHeight = 0
    @Volatile
    var lastError: String? = null
    @Volatile
    var previewReady2 = false
    var sizeSupplier: SizeSupplier? = null
    @Volatile
    var frameReceived = false
    var lastFpsTime = 0L
    var softResetCount = 0
    @Volatile
    var torchOn = false
    var uiVisible = false
    @Volatile
    var switching = false
    var reconnectAttempts = 0
    var layoutWidth = 0
    @Volatile
    var cameraBound = false
    var resetCount = 0
    var layoutHeight = 0
    var lastLandscape: Boolean? = null
    @Volatile
    var builtinMode = false
    @Volatile
    var usbPermissionRequested = false
    var layoutRotation = 0
    @Volatile
    var usbAttached = false
    @Volatile
    var streamStarted = false
    @Volatile
    var failureCount = 0
    var builtInFrameRecorder: BuiltInFrameRecorder? = null
    var binding: CameraLayoutBinding? = null
    @Volatile
    var healthy = false
    @Volatile
    var droppedFrames = 0
    @Volatile
    var latestFrame: ByteArray? = null
    var mirrorEnabled = false
    @Volatile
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
    var nv21Buffer: ByteArray? = null
    var recordAudio = false
    @Volatile
    var lastAnalysisTime = 0L
    @Volatile
    var autoConnectPaused = false
    var audioForced = false
    @Volatile
    var analysisBusy = false
    var builtInRecording: CaptureSession? = null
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
    @Volatile
    var destroyed = false
    @Volatile
    var elapsedMillis = 0L
    @Volatile
    var connectPending = false
    @Volatile
    var recordDurationMs = 0L
    @Volatile
    var bindStartMs = 0L
    @Volatile
    var stopping = false
    var lastStallRecoverTime = 0L
    var supportedSizes: List<*>? = null
    @Volatile
    var closeRequested = false
    var pendingRetries = 0
    @Volatile
    var delayedStopPending = false
    @Volatile
    var previewPaused = false
    @Volatile
    var lastRecordPath: String? = null
    @Volatile
    var usbPermissionGranted = false
    var fullscreen = false
    @Volatile
    var displayRotation = 0
    var usbConnected = false
    @Volatile
    var restarting = false
    var builtinHdRecording = false
    var deviceLabel: String? = null
    @Volatile
    var useCasesBound = false
    @Volatile
    var customFileName: String? = null
    var camera2: CameraPipeline? = null
    var lastTapTime = 0L

    companion object {
        @Volatile var recording2 = false
        @Volatile var lastActivityMillis: Long = 0L

        fun createRawPlayer(context: android.content.Context, resName: String): MediaPlayer? {
            return try {
                val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
                // getIdentifier returns 0 for a missing resource. Any failure to build the player
                // yields null instead of throwing.
                if (resId == 0) null else MediaPlayer.create(context, resId)
            } catch (_: Throwable) {
                null
            }
        }

        fun isHardware(info: android.media.MediaCodecInfo): Boolean {
            // From Android Q the codec reports hardware acceleration directly. Before that, codec
            // names starting with the software prefixes, compared case-insensitively, count as
            // non-hardware.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return info.isHardwareAccelerated
            }

            val soft = info.name.startsWith("OMX.google", true) || info.name.startsWith("c2.android", true)
            return !soft
        }

        /**
         * Either orientation matches. A 720x1280 size matches the 1280x720 tier.
         */
        fun containsResolution(list: List<EngineSize>, tier: ResolutionTier): Boolean =
            list.any {
                (it.width == tier.width && it.height == tier.height) ||
                (it.width == tier.height && it.height == tier.width)
            }

        /**
         * Four uppercase hex digits, zero-padded: vendor ID 0x1A gives "001A".
         */
        fun vendorIdHex(device: UsbDevice) = String.format("%04X", device.vendorId)

        /** 机型在兼容名单中，或特定 USB 设备（VID 0x5843 / PID 0x7884）配合名单机型或 mt67 硬件。 */
        fun isWhitelistedDevice(vendorId: Int, productId: Int): Boolean {
            // Locale.ROOT keeps lowercasing independent of the device locale, so the list lookups
            // compare the same strings everywhere.
            val model = (android.os.Build.MODEL?.lowercase(java.util.Locale.ROOT))
            val hw    = (android.os.Build.HARDWARE?.lowercase(java.util.Locale.ROOT))
            if (!model.isNullOrEmpty() && model in app.uvc.QuirkDevices.pcamModels) return true
            // This VID/PID pair passes only together with a listed model, hardware starting with
            // "mt67", or listed hardware.
            if (vendorId == 0x5843 && productId == 0x7884) {
                if (!model.isNullOrEmpty() && model in app.uvc.QuirkDevices.v2318Models) return true
                if (hw != null && (hw.startsWith("mt67") || hw in app.uvc.QuirkDevices.mtkModels)) return true
            }
            return false
        }

        fun getProdId(device: UsbDevice) = String.format("%04X", device.productId)

        fun restartPlayer(player: MediaPlayer?): Boolean {
            if (player == null) return false
            return try {
                // Rewinding first makes a player that already finished play again from the start.
                // Errors report false instead of throwing.
                player.seekTo(0)
                player.start()
                true
            } catch (_: Throwable) { false }
        }

        fun checkBuiltInFrameStall(f: UsbCameraFragment) {
            if (!f.connectPending) return
            if (f.cameraMode != ConnectionMode.BUILTIN) return
            if (f.binding == null || f.cameraProvider == null || !f.useCasesBound) return
            if (f.camera2 == null) return
            if (f.autoConnectPaused) return

            val now = System.currentTimeMillis()
            val firstFrameAt = f.elapsedStart
            // A bind start of zero means use cases have not been bound yet, so there is nothing to
            // time.
            if (f.bindStartMs <= 0L) return
            // Stall time counts from the first frame once one has arrived, otherwise from the
            // bind. A stall after frames were seen is therefore caught sooner than a bind that
            // never produced a frame.
            val baseline = if (firstFrameAt > 0) firstFrameAt else f.bindStartMs

            // 首帧前 6s 不算中断；首帧后 2.5s 断流即处理
            val stallThresholdMs = if (firstFrameAt > 0) 2_500L else 6_000L
            val stallMs = now - baseline
            // Example: with a first frame seen 2,000 ms ago, 2,000 < 2,500, so this counts as
            // healthy and no recovery runs.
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
            // Debounce: at most one recovery per 5 s, even if the stall check runs more often.
            if (recoverAt - f.lastStallRecoverTime < 5_000L) return  // 防抖
            f.lastStallRecoverTime = recoverAt
            // The attempt is counted before the provider check and before the rebind. A failed or
            // skipped rebind still uses up one of the 3 attempts.
            val attempt = ++f.pendingRetries
            val provider = f.cameraProvider ?: return

            val recMsg = "帧流中断，第 $attempt 次自动恢复：$stallDetail recording=${f.recording3.get()} hd=${f.builtinHdRecording} frames=${f.failureCount}"
            Logger.debug("CAM", "UsbCameraFragment.recoverBuiltInFrameStall", recMsg)
            // Any recording is stopped before the pipeline is torn down, so the recorder is not
            // left writing from a camera that is being unbound.
            if (f.builtInRecording != null || f.recording3.get()) {
                try { f.stopBuiltInRecording() } catch (_: Throwable) {}
            }
            // Clearing the first-frame time and restarting the bind clock makes the next check use
            // the 6 s no-first-frame threshold, measured from this rebind.
            f.elapsedStart = 0L
            f.bindStartMs = recoverAt
            // Order matters: disconnect, clear the analysis pipeline, then rebind and schedule a
            // retry. Any throw is only logged, and the counter below still applies.
            try { f.disconnectCamera(); try { f.camera2?.clearPipeline() } catch (_: Throwable) {}; provider.g(); f.bindUseCases(provider, false); f.scheduleRetry() }
            catch (e: Throwable) { Logger.debug("CAM", "UsbCameraFragment.recoverBuiltInFrameStall", "重绑失败: ${e.javaClass.simpleName}: ${e.message}") }
            // After the third attempt, connectPending is cleared. The first guard in this method
            // then stops all later stall checks until something sets it again.
            if (f.pendingRetries >= 3) {
                f.connectPending = false
                f.mainHandler.removeCallbacks(f.autoHideTask)
                if (f.binding != null) f.showToast(Toast.LENGTH_LONG, "相机画面中断，请关闭后重新打开摄像头")
            }
        }

        fun handleCameraClosed(f: UsbCameraFragment) {
            f.closeRequested = false
            f.mainHandler.removeCallbacks(f.hideOverlayTask)
            val b = f.binding
            // With no view binding, only the state flags are reset. No UI calls are made and no
            // reconnect is attempted.
            if (b == null) {
                // 界面不存在时只重置状态
                f.cameraBound = false
                recording2 = false
                f.previewReady2 = false
                f.builtinMode = false
                f.mainHandler.removeCallbacks(f.detachRunnable)
                f.currentFilePath = null
                if (f.recording3.get()) { f.recording3.set(false) }
                return
            }
            // Nothing was open, connecting or waiting to reopen, so a repeated close event is
            // ignored.
            if (!f.cameraBound && !f.builtinMode && f.cameraMode == ConnectionMode.NONE && !f.detachFlag) return

            Logger.debug("CAM", "UsbCameraFragment.CLOSED", "USB 相机关闭 opened=${f.cameraBound} connecting=${f.builtinMode} mode=${f.cameraMode.name} pendingReopen=${f.detachFlag}")
            f.cameraBound = false
            f.usbConnected = false
            recording2 = false
            f.previewReady2 = false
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

            // The recording is stopped before the mode is changed, while the USB state it depends
            // on is still in place.
            if (f.recording3.get()) f.stopUsbRecording()

            // In built-in mode a USB close must not reset cameraMode. Only the USB reconnect tasks
            // are cancelled.
            if (f.cameraMode == ConnectionMode.BUILTIN) {
                // 内置相机：只清理重连任务，不切换模式
                f.detachFlag = false
                f.mainHandler.removeCallbacks(f.cameraReadyTask)
                f.mainHandler.removeCallbacks(f.frameRunnable)
                return
            }

            f.cameraMode = ConnectionMode.NONE
            f.updateControls()
            if (!f.detachFlag) f.restoreBottomNav()
            // With no reopen pending, this is a plain close: leave fullscreen and rescan for
            // devices.
            if (!f.detachFlag) {
                f.exitFullscreenMode()
                f.refreshUsbDevice()
                return
            }
            Logger.debug("CAM", "UsbCameraFragment.CLOSED", "pendingReopen=true，准备重连 preview=${f.previewWidth}x${f.previewHeight}@${f.frameRate}")
            val devices = f.uvc.listDevices()
            // A reopen was requested but no device is attached. The flag is dropped so a later
            // close is treated as a plain close.
            if (devices.isEmpty()) {
                f.detachFlag = false
                f.refreshUsbDevice()
                return
            }
            f.mainHandler.removeCallbacks(f.frameRunnable)
            // The check keeps repeated close events from queuing more than one reopen. The 600 ms
            // delay runs before the reopen task.
            if (!f.mainHandler.hasCallbacks(f.cameraReadyTask)) {
                f.mainHandler.postDelayed(f.cameraReadyTask, 600L)
            }
        }

        fun startUsbRecording(f: UsbCameraFragment, fileName: String? = null, enableAudio: Boolean = false) {
            if (!enableAudio) f.audioForced = false
            // delayedStopPending is set below and cleared by a runnable posted 6 s later. A second
            // start within that window is refused with a toast.
            if (f.delayedStopPending) {
                f.showToast(0, "正在启动录制，请稍候…")
                return
            }
            // A non-blank name gives a named file. A blank or null name falls back to a generated
            // path and leaves customFileName null.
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

            // The audio switch is only logged here. The audio choice the recording uses comes from
            // enableAudio passed to the callbacks.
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
            val hop = FrameHop(watermarkEnabled, f, wmLine, mirror)
            Logger.debug("CAM", "UsbCameraFragment.startUsbRecording", "录制帧钩子 水印=$watermarkEnabled 镜像=$mirror 单号=${Logger.formatCode(wmLine)}")

            val engine = f.uvc
            val finalFile = File(filePath)
            val callbacks = UsbCameraRecordCallbacks(f, wmLine, enableAudio)
            val pw = engine.frameWidth; val ph = engine.frameHeight
            // These checks run before any engine field is written, so a rejected start leaves the
            // engine's output settings untouched.
            if (!engine.cameraOpened || pw <= 0 || ph <= 0) { callbacks.onError("camera not opened"); return }
            if (engine.recording) { callbacks.onError("already recording"); return }
            engine.outputFile = finalFile
            engine.recordingOptions = callbacks
            engine.session = hop
            // Output size and pending callbacks left over from an earlier recording are cleared
            // before the worker picks sizes.
            engine.outputWidth = 0; engine.outputHeight = 0
            engine.pendingCallbacks.clear()
            // 候选编码尺寸：原生分辨率（800 万像素及以上降到 2560x1440），再按宽度 1920/1600/1440/1280 缩放
            val widthTiers = java.util.ArrayList<Pair<Int, Int>>()
            val origPixels = pw.toLong() * ph.toLong()
            // Example: 3840x2160 = 8,294,400 pixels, so the first choice is 2560x1440. A 2560x1440
            // source (3,686,400 pixels) keeps its native size.
            if (origPixels >= 8_000_000L) { widthTiers.add(Pair(2560, 1440)); }
            else { widthTiers.add(Pair(pw, ph)); }
            // Pair equality removes duplicates, so a scaled size equal to an earlier entry is not
            // tried twice. The list stays in descending width-tier order.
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

        fun formatOutputSizes(map: StreamConfigurationMap?, format: Int): String {
            // A null map or a format with no output sizes both give "none".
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
    }
}
