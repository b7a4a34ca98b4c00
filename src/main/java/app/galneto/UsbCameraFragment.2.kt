package app.galneto

import app.auth2.AuthManager
import app.builder.AnalysisConfigBuilder
import app.camera.AnalysisConfig
import app.camera.CallbackDispatcher
import app.camera.OptionsSnapshot
import app.camera.OutputConfig
import app.camera.OutputConfigs
import app.camera.RunnableDispatcher
import app.camera.util.CameraUiUtils
import app.crash.Logger
import app.databinding.CameraLayoutBinding
import app.imageanalysis.CameraUseCase
import app.imageanalysis.ImageAnalysisUseCase
import app.imageanalysis.ResolutionDetails
import app.quality.VideoQuality
import app.resolution.RatioPolicy
import app.resolution.SizePolicy
import app.resolution.SizeSelection
import app.resolutioninfo.UseCaseResolution
import app.scan.BarcodeScanProcessor
import app.usbstate.UsbOpenState
import app.uvc.UsbDeviceAction
import app.uvc.UvcEngine
import androidx.activity.result.ActivityResultLauncher
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import android.content.Context
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Rect
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaPlayer
import android.os.Handler
import android.util.Size
import android.view.View
import com.miriza.sellerhelper.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
class UsbCameraFragment : Fragment() {

    @Volatile var retryCount: Int = 0
    @Volatile var recordPlayer: MediaPlayer? = null
    var createdAt: Long = 0L
    var createdAt2: Long = 0L
    @Volatile var lastFrameStamp: Long = 0L
    @Volatile var debugInfo: String? = null
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var lastFrameTime: Long = 0L
    var reconnectScheduled = false
    var cameraProvider: ProcessCameraProvider? = null
    @Volatile var usbPermissionReceiver: UsbPermissionReceiver? = null
    var reconnectCount: Int = 0
    var scanProcessor: BarcodeScanProcessor? = null
    @Volatile var frameWidth: Int = 0
    var backPressCallback: FullscreenBackCallback? = null
    @Volatile var delayedStopPending = false
    @Volatile var frameHeight: Int = 0
    @Volatile var statusText: String? = null
    var batteryReceiverRegistered = false
    @Volatile var detachFlag = false
    @Volatile var cameraOpened: Boolean = false

    /** 已发出 USB 权限请求，等待结果期间不再发起连接 */
    @Volatile var usbPermissionPending = false

    /** 摄像头连接异常，需要拔插后才能再次连接 */
    @Volatile var replugRequired = false
    @Volatile var isBusy = false
    var binding: CameraLayoutBinding? = null
    @Volatile var disconnectedFlag = false
    @Volatile var frameCount2: Int = 0
    @Volatile var frameBuffer: ByteArray? = null
    var cameraLogShown = false
    @Volatile var lastFrameTime2: Long = 0L
    @Volatile var connectAttempts: Int = 0
    @Volatile var usbPermissionGuardDeadline: Long = 0L
    @Volatile var frameRate2: Int = 0

    /** 硬件问题门闩，手动连接时复位 */
    @Volatile var hardwareGateClosed = false
    @Volatile var lastStallRecoverTime: Long = 0L
    @Volatile var hardwareWarned = false
    @Volatile var frameCount: Int = 0
    @Volatile var usbInitialized = false
    @Volatile var builtinInitialized = false
    var lastPreviewMillis: Long = 0L
    var deviceList: List<UsbDevice>? = null
    var maxStallStage: Int = 0
    @Volatile var connectTimeoutAnnounced = false
    @Volatile var capturing: Boolean = false
    @Volatile var usbStatusText: String? = null
    @Volatile var isRealDisconnect: Boolean = false

    /** 全屏预览：用户偏好（跨会话持久化，默认展开） */
    var fullscreenPreferred = true
    var isClosing: Boolean = false
    var camera2: ImageAnalysisUseCase? = null
    val authCallback: ActivityResultLauncher<String>
    val engine: UvcEngine
    var frameHeight2: Int = 0
    var previewHeight: Int = 0
    var currentSeq: Int = 0
    val workerLazy: Lazy<Any>
    @Volatile var cameraMode: ConnectionMode = ConnectionMode.NONE
    val recording3 = AtomicBoolean(false)
    @Volatile var currentMode: CaptureMode = CaptureMode.PHOTO
    val maxRetries: Int
    val retryIntervalMs: Long
    val watchdogIntervalMs: Long
    var builtinHdRecording = false
    val mainHandler = Handler(android.os.Looper.getMainLooper())
    val executorLazy: Lazy<ExecutorService>
    val analysisExecutorLazy: Lazy<ExecutorService>
    val cameraReadyTask: UsbCameraTask
    val clearMessageRunnable: UsbCameraWatchdog
    val clockTask: UsbCameraWatchdog
    val batteryReceiver: UsbReceiver
    val maxDurationRunnable: UsbCameraTask

    companion object {

        /** 为内置相机构建 1920x1080 的图像分析用例并挂上扫码分析器 */
        @JvmStatic
        fun createImageAnalysis(fragment: UsbCameraFragment, rotation: Int): ImageAnalysisUseCase? {
            // Returns null, and leaves camera2 unchanged, when no scan processor exists yet.
            val processor = fragment.scanProcessor ?: return null
            val builder = AnalysisConfigBuilder(5)
            val selection = SizeSelection(RatioPolicy.DEFAULT, SizePolicy(Size(1920, 1080)), null)
            builder.options.insertOption(OutputConfig.OPTION_RESOLUTION_SELECTOR, selection)
            builder.options.insertOption(OutputConfig.OPTION_TARGET_ROTATION, rotation)
            builder.options.insertOption(AnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0)
            val config = AnalysisConfig(OptionsSnapshot.from(builder.options))
            OutputConfigs.validate(config)
            val analysis = ImageAnalysisUseCase(config)
            val executor = fragment.analysisExecutorLazy.value
            val analyzer = FrameAnalyzer(0, fragment, processor)
            // notifyActive runs only on the change from no analyzer to one. Replacing an existing
            // analyzer does not call it again.
            synchronized(analysis.analyzerLock) {
                analysis.analyzerRunner.setAnalyzer(executor, CallbackDispatcher(analyzer, 29))
                if (analysis.analyzer == null) {
                    analysis.notifyActive()
                }
                analysis.analyzer = analyzer
            }
            // Side effect: the new use case replaces the fragment's camera2 reference.
            fragment.camera2 = analysis
            return analysis
        }

        @JvmStatic
        fun qualityForTier(tier: Int): VideoQuality {
            return when (tier) {
                // Tiers 2 and 3 both map to UHD. Any other value, including negative ones, falls
                // back to HD.
                0 -> VideoQuality.HD
                1 -> VideoQuality.FHD
                2 -> VideoQuality.UHD
                3 -> VideoQuality.UHD
                else -> VideoQuality.HD
            }
        }
    }

    /** 按预览容器宽高比在帧内居中裁剪，再按旋转角度换算回帧坐标 */
    fun computeCropRect(vw: Int, vh: Int, deg: Int): Rect {
        // Only multiples of 90 change the mapping below; any other angle gets the unrotated
        // centred rect.
        val normalized = deg % 360
        // Precondition: binding must be non-null here, or this throws.
        val width = binding!!.previewContainer.width
        val height = binding!!.previewContainer.height
        if (width > 0 && height > 0 && vw > 0 && vh > 0) {
            val halfTurn = normalized % 180
            val rotatedVw = if (halfTurn == 90) vh else vw
            val rotatedVh = if (halfTurn == 90) vw else vh
            val ar = width.toDouble() / height
            // Example: a 1000x500 container (ar 2.0) and a 640x480 frame at 0 degrees give 1.33 <
            // 2, so bh = 320 and the rect is (0,80,640,400). At 90 degrees the sides swap to
            // 480x640, giving (0,200,480,440), which maps back to (200,0,440,480) in the 640x480
            // frame.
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
        // An unmeasured container or an empty frame size falls back to the whole frame.
        return Rect(0, 0, vw, vh)
    }

    fun toggleRecording(tag: String) {
        if (isActionBlocked("录制")) {
            return
        }
        // Branches key on the enum ordinal, so reordering ConnectionMode entries changes which
        // branch runs. recording3 decides between stop and start.
        when (cameraMode.ordinal) {
            0 -> {
                showToast(0, getString(2131886480))
            }
            1 -> {
                if (recording3.get()) {
                    stopBuiltinRecording()
                    return
                }
                startBuiltinRecording(tag)
            }
            2 -> {
                if (recording3.get()) {
                    stopUsbRecording()
                    return
                }
                startUsbRecording(tag)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun connectUsbCamera() {
        // Guard order matters: a pending permission request and an open already in flight both
        // stop a second connect before any state is touched.
        if (usbPermissionPending) {
            return
        }
        if (UsbOpenState.isOpenInFlight()) {
            Logger.d("CAM", "UsbCameraFragment.connectUsbCamera", "单飞拦截：已有 open 在途，忽略本次连接请求")
            return
        }
        // The gate reset runs before the replug check, so a manual connect clears the counters
        // even when it is then refused for replug.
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
        // An exception from engine.isCameraOpened counts as not opened, so the connect goes ahead.
        if (cameraOpened || cameraMode == ConnectionMode.USB ||
            runCatching { engine.isCameraOpened }.getOrDefault(false)
        ) {
            showToast(0, "USB 摄像头已连接")
            return
        }
        val list = engine.getDeviceList()
        if (list.isEmpty()) {
            showToast(0, getString(2131886137))
            playReconnectBeep()
            return
        }
        // A scheduled cameraReadyTask is cancelled so it cannot run while this open is starting.
        mainHandler.removeCallbacks(cameraReadyTask)
        reconnectScheduled = false
        if (cameraMode == ConnectionMode.BUILTIN) {
            releaseBuiltinCamera(false)
        }
        // Only the first listed device is ever opened.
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
            showToast(1, getString(2131886114))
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
        val connectAction = UsbDeviceAction(4, this, device)
        val manager = requireContext().getSystemService(Context.USB_SERVICE) as? UsbManager
        // Without a UsbManager the permission step is skipped and the open is tried directly.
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
        // Any earlier permission receiver is removed first, so at most one is registered at a
        // time.
        unregisterUsbPermissionReceiver()
        // Set before the request so repeat calls return at the first guard while the dialog is up.
        usbPermissionPending = true
        val currentBinding = binding
        if (currentBinding != null) {
            currentBinding.connectingProgress.visibility = View.VISIBLE
            activity?.findViewById<View>(2131296370)?.isEnabled = false
            refreshConnectingUi()
        }
        requestUsbPermission(device, 1, connectAction)
    }

    fun postDelayedRefresh() {
        if (binding == null) {
            return
        }
        // Does nothing without a binding. Otherwise the task runs 500 ms later.
        mainHandler.postDelayed(UsbCameraTask(this, 26), 500L)
    }

    fun unregisterUsbPermissionReceiver() {
        val receiver = usbPermissionReceiver
        if (receiver != null) {
            try {
                requireContext().unregisterReceiver(receiver)
            } catch (e: Throwable) {
                // 未注册或已注销时忽略
            }
        }
        // Cleared even when unregistering throws, so calling this twice is harmless.
        usbPermissionReceiver = null
    }

    fun dpToPx(dp: Int): Int {
        // The result truncates: 3 dp at density 2.75 gives 8.25, so 8 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /** 未激活或授权受限时显示授权横幅 */
    fun updateAuthBanner() {
        val currentBinding = binding ?: return
        val code = AuthManager.getActivationCode(requireContext())
        val restricted: Boolean
        // Restricted when the activation code is missing or blank, or when the stored restricted
        // flag is set. Only otherwise does the activation check decide.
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
        // With no camera connected the banner stays hidden, but applyAuthRestriction still
        // receives the real restricted value.
        currentBinding.authBanner.visibility =
            if (!restricted || cameraMode == ConnectionMode.NONE) View.GONE else View.VISIBLE
        applyAuthRestriction(restricted)
    }

    fun switchToBuiltinCamera() {
        if (recording3.get()) {
            showToast(0, getString(2131886483))
            return
        }
        // Missing CAMERA permission only starts the request and returns; the switch has to be
        // called again after it is granted.
        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") != 0) {
            authCallback.launch("android.permission.CAMERA")
            return
        }
        // An existing builtin session is unbound before rebinding. Failures are ignored so the
        // switch still proceeds.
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
        maxStallStage = 0
        lastPreviewMillis = 0L
        binding!!.statusPanel.visibility = View.GONE
        reconnectScheduled = false
        mainHandler.removeCallbacks(cameraReadyTask)
        if (cameraOpened) {
            engine.closeCamera()
        }
        binding!!.previewTexture.visibility = View.VISIBLE
        // The mode and UI change before the provider is ready. Binding happens later in the
        // listener on the main executor.
        cameraMode = ConnectionMode.BUILTIN
        updateModeUi()
        updateControls()
        val context = requireContext()
        val future = CameraUiUtils.getCameraProviderFuture(context)
        future.addListener(RunnableDispatcher(this, future, context, 3), ContextCompat.getMainExecutor(context))
    }

    fun updateHdButton() {
        val button = binding?.hdButton ?: return
        val enabled = builtinHdRecording
        // The same colour is applied to both the icon tint and the text.
        val color = if (enabled) -1 else -6381922
        button.setIconResource(if (enabled) 2131230919 else 2131230920)
        button.iconTint = ColorStateList.valueOf(color)
        button.setTextColor(color)
    }

    /** 进入全屏预览；silent 为 true 时不提示无法进入的原因 */
    fun enterFullscreen(silent: Boolean) {
        if (cameraMode == ConnectionMode.NONE) {
            if (!silent) {
                showToast(0, getString(2131886480))
            }
            return
        }
        if (cameraMode == ConnectionMode.BUILTIN && recording3.get()) {
            if (!silent) {
                showToast(0, "录制中无法切换全屏，请先停止录制")
            }
            return
        }
        // The preference is saved before any layout change, so it persists even if later steps
        // fail.
        fullscreenPreferred = true
        requireContext().applicationContext.getSharedPreferences("galneto_settings", 0).edit()
            .putBoolean("fullscreen_preferred", true).apply()
        binding!!.fullscreenControls.visibility = View.VISIBLE
        setControlsLocked(recording3.get() || capturing)
        CameraUiUtils.setInteractive(binding!!.fullscreenControls, !recording3.get() && !capturing)
        binding!!.normalControls.visibility = View.GONE
        // 0 = 横屏
        activity?.requestedOrientation = 0
        setImmersive(true)
        applyFullscreenLayout(true)
        binding!!.fullscreenButton.text = getString(2131886134)
        backPressCallback?.isEnabled = true
        binding?.recordingIndicator?.visibility = if (recording3.get()) View.VISIBLE else View.GONE
        binding?.settingsPanel?.visibility = View.GONE
        val statusBinding = binding
        if (statusBinding != null) {
            statusBinding.fullscreenStatusBar.visibility = View.VISIBLE
            // Passing a null receiver returns the current sticky battery intent without
            // registering, so the level shows immediately.
            val batteryIntent = runCatching {
                requireContext().registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
            }.getOrNull()
            if (batteryIntent != null) {
                updateBatteryLevel(batteryIntent)
            }
            // The flag prevents a second registration. If registering throws, the flag stays false
            // and the next entry tries again.
            if (!batteryReceiverRegistered) {
                try {
                    ContextCompat.registerReceiver(
                        requireContext(), batteryReceiver,
                        IntentFilter("android.intent.action.BATTERY_CHANGED"),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    batteryReceiverRegistered = true
                } catch (e: Throwable) {
                }
            }
            updateClock()
            // Removing first keeps a single clock tick chain when fullscreen is entered
            // repeatedly.
            mainHandler.removeCallbacks(clockTask)
            mainHandler.postDelayed(clockTask, 1000L)
        }
        updatePreviewLayout()
        binding!!.statusPanel.post(UsbCameraTask(this, 19))
        mainHandler.postDelayed(UsbCameraTask(this, 20), 500L)
        // This extra delayed task is posted only for the builtin camera.
        if (cameraMode == ConnectionMode.BUILTIN) {
            mainHandler.postDelayed(UsbCameraTask(this, 21), 600L)
        }
        mainHandler.postDelayed(UsbCameraTask(this, 22), 700L)
        updateAuthBanner()
        val host = activity as? BottomNavHost
        if (host != null) {
            (host as MainActivity).bottomNav.visibility = View.GONE
        }
    }

    /** 按用例当前分辨率与相对旋转角度更新帧宽高 */
    fun updateFrameSize(useCase: CameraUseCase) {
        val camera = useCase.getBoundCamera()
        val size = useCase.getAttachedResolution()
        val info = if (camera != null && size != null) {
            // Without a crop rect the full attached resolution is used.
            val rect = useCase.cropRect ?: Rect(0, 0, size.width, size.height)
            val rotation = useCase.getRelativeRotation(camera, false)
            UseCaseResolution(rotation, rect, size)
        } else {
            null
        }
        // With no bound camera or no resolution, the previous frame size is kept.
        if (info == null) {
            return
        }
        val details = info.details as ResolutionDetails
        val resolution = details.resolution
        val rotation = details.rotationDegrees
        // At 90 or 270 degrees the sides swap. For example, 1920x1080 at 90 gives frameWidth 1080
        // and frameHeight 1920.
        frameWidth = if (rotation != 90 && rotation != 270) resolution.width else resolution.height
        frameHeight = if (rotation != 90 && rotation != 270) resolution.height else resolution.width
    }

    /** 用当前预览画面覆盖一张静态图 */
    fun freezePreviewFrame() {
        val currentBinding = binding ?: return
        // Does nothing while the texture has no bitmap.
        val bitmap = currentBinding.previewTexture.bitmap ?: return
        val frozen = currentBinding.freezeFrame
        frozen.setImageBitmap(bitmap)
        frozen.alpha = 1.0f
        frozen.visibility = View.VISIBLE
    }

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
        // Every mode other than PHOTO shows the video label.
        val isVideo = currentMode != CaptureMode.PHOTO
        binding!!.modeLabel.text = getString(if (isVideo) 2131886267 else 2131886266)
    }

    fun isInitializedForMode(): Boolean {
        if (cameraMode == ConnectionMode.BUILTIN) {
            return builtinInitialized
        }
        // NONE falls through to the USB flag.
        return usbInitialized
    }
}
