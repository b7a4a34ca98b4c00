package app.galneto

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.camera.lifecycle.d_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.miriza.sellerhelper.R
import com.miriza.sellerhelper.service.CameraKeepAliveService
import app.crash.Logger
import imageanalysis.CameraSelection
import app.imageanalysis.CameraUseCases
import app.imageanalysis.ImageAnalysisUseCase
import app.media.BuiltInFrameRecorder
import ui.CameraLayoutBinding
import usb.UsbOpenGuard
import app.uvc.UvcEngine
import video.FrameAnalyzer
import video.VideoRecorder
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

class UsbCameraFragment : Fragment() {

    companion object {
        /** USB 打开进行中标记 */
        @JvmField @Volatile var usbOpenInFlight: Boolean = false
        /** USB 打开开始时间（elapsedRealtime） */
        @JvmField @Volatile var openStartMs: Long = 0L
    }

    @Volatile var lowBandwidth: Boolean = false
    @Volatile var connectAttempts: Int = 0
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var lastFrameTimeMs: Long = 0L
    var previewView: TextureView? = null
    var reopenPending: Boolean = false
    @Volatile var recoveryStage: Int = 0
    var cameraProvider: d_2? = null
    var camera: CameraUseCases? = null
    var analysisUseCase: FrameAnalyzer? = null
    var recording: VideoRecorder? = null
    var usbCameraHelper: UsbCameraHelper? = null
    var cameraSelector: CameraSelection? = null
    @Volatile var keepAliveStarted: Boolean = false
    @Volatile var lastDeviceName: String? = null
    @Volatile var previewReady2: Boolean = false
    var postRetryCount: Int = 0
    @Volatile var busy: Boolean = false
    @Volatile var busyFlag: Boolean = false
    @Volatile var cameraOpened: Boolean = false
    var appliedHintLayout: Boolean? = null
    @Volatile var builtinMode: Boolean = false
    @Volatile var openSuspended: Boolean = false
    @Volatile var previewStarted: Boolean = false
    var binding: CameraLayoutBinding? = null
    var viewCreated: Boolean = false
    @Volatile var stopping: Boolean = false
    @Volatile var autoConnectPaused: Boolean = false
    var builtInRecording: BuiltInFrameRecorder? = null
    @Volatile var frameCount: Int = 0
    var lastFrame: ByteArray? = null
    @Volatile var errorCount: Int = 0
    @Volatile var elapsedStart: Long = 0L
    @Volatile var paused: Boolean = false
    @Volatile var autoConnect: Boolean = false
    @Volatile var lastConnectMs: Long = 0L
    @Volatile var connectPending: Boolean = false
    @Volatile var recordingStopMs: Long = 0L
    @Volatile var elapsedMillis2: Long = 0L
    @Volatile var closeRequested: Boolean = false
    var pendingRetries: Int = 0
    @Volatile var torchOn: Boolean = false
    @Volatile var hintSuppressed: Boolean = false
    @Volatile var lastError: String? = null
    var isLandscape: Boolean = false
    @Volatile var cameraBound: Boolean = false
    var camera2: ImageAnalysisUseCase? = null
    var sessionStartMs: Long = 0L
    val engine: UvcEngine
    var previewWidth: Int = 0
    var previewHeight: Int = 0
    var frameRate2: Int = 0
    val resolutionTiers: List<ResolutionTier>
    var rotationDegrees: Int = 0
    @Volatile var cameraMode: CameraType
    val isRecording: AtomicBoolean
    @Volatile var captureMode: CaptureMode
    @Volatile var vendorId: Int = 0
    @Volatile var productId: Int = 0
    val createdAtMs: Long
    val hideOverlayTask: Runnable
    val mainHandler: Handler
    val stateTask: Runnable
    val autoHideTask: Runnable
    val cameraReadyTask: Runnable
    val retryTask: Runnable
    val reconnectTask: Runnable
    val hideControlsTask: Runnable

    // ==================== USB 设备打开入口 ====================

    fun openUsbDevice(device: UsbDevice) {
        var canOpen = true
        // The ids are stored before any check, so they are recorded even when the open is skipped.
        vendorId = device.vendorId
        productId = device.productId
        // If isOpen throws, the engine is treated as closed.
        val engineOpened = runCatching { engine.isOpen }.getOrDefault(false)
        if (openSuspended) {
            Logger.i("打开已暂停，跳过")
            if (builtinMode) resetControls()
        } else if (cameraMode != CameraType.BUILTIN && !UsbOpenGuard.isOpenInFlight()) {
            if (!cameraOpened && !engineOpened && !previewReady2) {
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
                                // Alternate settings show up as separate UsbInterface entries that
                                // share one id, so the set makes each video-class interface (0x0E)
                                // count and be probed only once.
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
                        // A probe that throws, including from openDevice, never blocks the open.
                        canOpen = true
                    } finally {
                        // The probe connection is closed on every path, so it never holds the
                        // device while the engine opens it.
                        try { localConnection?.close() } catch (_: Throwable) { }
                    }
                }
                if (!canOpen) {
                    if (builtinMode) resetControls()
                    refreshUsbDevice()
                    Logger.i(
                        "UVC 接口被其他进程占用，中止打开 device=${device.deviceName}",
                        mapOf("device" to device.deviceName)
                    )
                    showToast(Toast.LENGTH_LONG, getString(2131886488))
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
                        ", target=${previewWidth}x$previewHeight@$frameRate2" +
                        ", format=MJPEG",
                    mapOf(
                        "device" to device.deviceName,
                        "isReopen" to isReopen,
                        "viewAttached" to (view?.isAttachedToWindow ?: false),
                        "previewWidth" to previewWidth,
                        "previewHeight" to previewHeight,
                        "previewFps" to frameRate2
                    )
                )

                // This is set before the open, so the aborted paths guarded by "if (builtinMode)
                // resetControls()" clean up after this attempt.
                builtinMode = true
                updateHintVisibility()

                // 首次打开时选择分辨率档位（重连保留原设置）
                if (!isReopen) {
                    // The preference is read only outside the storm and freeze paths. Otherwise it
                    // stays false and setFallbackMode below is not called.
                    val forceDefaultSize = if (!busyFlag && recoveryStage < 2) {
                        requireContext().applicationContext
                            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                            .getBoolean("usb_force_default_size", false)
                    } else false

                    // The storm path keeps the current previewWidth/previewHeight unchanged.
                    if (busyFlag) {
                        lowBandwidth = false
                        connectAttempts = 0
                        Logger.log("CAM", "UsbCameraFragment.connect",
                            "风暴恢复连接：直接用 ${previewWidth}x$previewHeight 低带宽档")
                    } else if (recoveryStage >= 2) {
                        // From stage 2 on, the size is forced to 1280x720 at 30 fps, whatever tier
                        // was saved.
                        previewWidth = 1280
                        previewHeight = 720
                        frameRate2 = 30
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
                    // The fallback is cleared on every first open and set again only when
                    // forceDefaultSize is true, so it never carries over from an earlier session.
                    engine.clearFallback()
                    if (forceDefaultSize) engine.setFallbackMode()
                    binding!!.loadingView.visibility = View.VISIBLE
                    // 打开过程中禁用底部导航
                    activity?.findViewById<View>(R.id.bottomNav)?.let { nav ->
                        nav.isEnabled = false
                    }
                }

                try {
                    // The flag and its start time are set before engine.open so they cover the
                    // whole call. On success they stay set here.
                    usbOpenInFlight = true
                    openStartMs = SystemClock.elapsedRealtime()
                    engine.open(device, previewWidth, previewHeight, frameRate2)
                } catch (e: Exception) {
                    // 打开失败时回滚进行中标记，避免后续打开被永久拦截
                    usbOpenInFlight = false
                    // busyFlag is cleared as well, so the next first open does not take the storm
                    // path again.
                    busyFlag = false
                    resetControls()
                    showToast(Toast.LENGTH_LONG, "打开摄像头失败: ${e.message}")
                    cameraMode = CameraType.NONE
                    updateControls()
                    refreshUsbDevice()
                }
            } else {
                Logger.i(
                    "检测到设备占用或清理中，转为先关后连 cameraOpened=$cameraOpened" +
                        " engineOpen=$engineOpened cleanup=$previewReady2",
                    mapOf(
                        "cameraOpened" to cameraOpened,
                        "engineOpen" to engineOpened,
                        "usbCleanupPending" to previewReady2
                    )
                )
                if (builtinMode) resetControls()
                if (binding != null) {
                    // engine.isOpen is read again because resetControls above may have changed the
                    // state. The recursive call opens only when all four conditions have cleared.
                    val engineStillOpen = runCatching { engine.isOpen }.getOrDefault(false)
                    if (!cameraOpened && !UsbOpenGuard.isOpenInFlight() && !engineStillOpen && !previewReady2) {
                        openUsbDevice(device)
                    } else {
                        Logger.i(
                            "摄像头仍被占用/释放中，先等待彻底关闭再重连 cameraOpened=$cameraOpened" +
                                " usbOpenInFlight=$usbOpenInFlight engineOpen=$engineStillOpen" +
                                " usbCleanupPending=$previewReady2",
                            mapOf(
                                "cameraOpened" to cameraOpened,
                                "usbOpenInFlight" to usbOpenInFlight,
                                "engineOpen" to engineStillOpen,
                                "usbCleanupPending" to previewReady2
                            )
                        )
                        // This makes the retry keep its earlier resolution choice, because
                        // isReopen will be true.
                        reopenPending = true
                        mainHandler.removeCallbacks(hideControlsTask)
                        binding?.loadingView?.visibility = View.VISIBLE
                        // closeCamera is skipped while a cleanup is already pending, so it is not
                        // started twice.
                        if (!previewReady2) {
                            try { engine.closeCamera() } catch (_: Throwable) { }
                        }
                        postRetryCount = 0
                        // Any pending reconnect is removed first, so only one retry is ever
                        // queued, 1500 ms out.
                        mainHandler.removeCallbacks(reconnectTask)
                        mainHandler.postDelayed(reconnectTask, 1500L)
                    }
                }
            }
        } else {
            Logger.i(
                "跳过打开 usbOpenInFlight=$usbOpenInFlight mode=${cameraMode.name}",
                mapOf("usbOpenInFlight" to usbOpenInFlight, "mode" to cameraMode.name)
            )
            if (builtinMode) resetControls()
        }
    }

    // ==================== 电池电量更新 ====================

    /**
     * 根据电池状态广播更新电量文字。
     */
    fun updateBatteryLevel(intent: Intent) {
        val level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
        // Integer percent, rounded down: level 45 with scale 50 gives 90. A missing level or a
        // scale of 0 or below gives -1, which shows "电量--".
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging, so it shows "充电100%" while plugged in.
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
        binding?.container?.let { container ->
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                // Only children whose params differ are replaced. Assigning layoutParams requests
                // a new layout, so this avoids needless passes.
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
        if (showOverlay) {
            // closeRequested stays true only while the release runs. The delayed hide posted here
            // is cancelled again at the end, so it is a fallback only.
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
        // Recording is stopped before the pipeline and provider are torn down.
        if (isRecording.get()) {
            stopBuiltInRecording()
        }
        // Each teardown call is wrapped, so one that throws does not stop the rest of the reset.
        runCatching { camera2?.clearPipeline() }
        runCatching { cameraProvider?.g() }
        cameraProvider = null
        camera = null
        analysisUseCase = null
        camera2 = null
        cameraBound = false
        recording = null
        cameraSelector = null
        elapsedMillis2 = 0L
        elapsedStart = 0L
        autoConnectPaused = false
        pendingRetries = 0
        binding!!.cameraPreview.visibility = View.GONE
        binding!!.container.visibility = View.VISIBLE
        cameraMode = CameraType.NONE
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
        val currentBinding = binding ?: return
        val view = currentBinding.hintText
        if (cameraMode != CameraType.NONE && !forceHide && !isRecording.get() && !hintSuppressed) {
            view.setText(if (captureMode == CaptureMode.PHOTO) 2131886115 else 2131886116)
            // appliedHintLayout starts as null, so the first visible call always applies
            // constraints. After that they are changed only when the orientation flips.
            if (appliedHintLayout != isLandscape) {
                appliedHintLayout = isLandscape
                val lp = view.layoutParams as ConstraintLayout.LayoutParams
                val density = resources.displayMetrics.density
                if (isLandscape) {
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    // dp are converted to px and truncated: with density 2.75, 16 dp becomes 44
                    // px.
                    lp.topMargin = (16 * density).toInt()
                } else {
                    lp.topToTop = ConstraintLayout.LayoutParams.UNSET
                    // In portrait the hint is anchored below a view; in landscape it is anchored
                    // to the parent top.
                    lp.topToBottom = 2131296922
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
        // The stop time is stamped only if the recording flag is still set.
        if (isRecording.get()) recordingStopMs = System.currentTimeMillis()
        val rec = builtInRecording
        if (rec != null) {
            val stopStart = System.currentTimeMillis()
            // stop() runs on the calling thread, and its duration is logged. The 3 s check below
            // is scheduled even if stop() throws.
            runCatching { rec.stop() }
            Logger.log("PERF", "UsbCameraFragment.stopBuiltInRecording",
                "rec.stop() 主线程耗时=${System.currentTimeMillis() - stopStart}ms")
            // 3 秒后再检查这次录制的收尾
            mainHandler.postDelayed({ onBuiltInRecordingStopTimeout(rec) }, 3000L)
            // On this path the recording object is left as it is. Only when there is no built-in
            // recorder is it closed and cleared.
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
        if (binding == null) {
            return
        }
        // Only two rotations are used, 0 or 180 degrees, applied to both previews.
        val rotation = if (isUpsideDown()) 180.0f else 0.0f
        previewView?.rotation = rotation
        binding!!.cameraPreview.rotation = rotation
    }

    // ==================== stopKeepAliveService ====================

    /**
     * 若已启动保活服务，则通过应用上下文停止 CameraKeepAliveService。
     */
    fun stopKeepAliveService() {
        if (keepAliveStarted) {
            // The flag is cleared before stopService, so repeated calls do nothing even when the
            // stop throws or no context is attached.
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
}
