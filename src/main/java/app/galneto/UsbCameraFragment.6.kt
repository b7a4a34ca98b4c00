package app.galneto

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.E0_2
import androidx.fragment.app.Fragment
import app.auth.ScanAndAuthHandler
import app.auth2.AuthManager
import app.compat.ColorResolver
import app.compat.ViewListeners
import app.crash.Logger
import app.databinding.CameraLayoutBinding
import app.log.LogHolder
import app.scan.BarcodeScanProcessor
import app.uvc.StaleRecordingAborter
import com.herohan.uvcapp.CameraHelper
import com.serenegiant.utils.UVCUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Part of UsbCameraFragment, the USB camera screen: its lifecycle, preview transform,
// resolution, recording stop and auto-connect flows. The members used here but declared in
// other parts of the class are:
// companion fun vendorIdHex(device: UsbDevice): String
// companion fun productIdHex(device: UsbDevice): String
// fun startConnect()
// fun unregisterUsbReceiver()
// fun refreshAuthVisibility()
// fun getExecutor(): ExecutorService
// fun isRecordingActive(): Boolean
// fun resetControls()
// fun onRecordStopped(stopped: Boolean)
// fun promptActivation(message: String): Boolean
// fun refreshUsbDevice()
// fun setSystemBarsLight(light: Boolean)
// fun scheduleHide()
// fun applyLayoutMode(flag: Boolean)
// fun stopKeepAliveService()
// fun applySettings()
// fun hideStatusBanner()
// fun updateControls()
class UsbCameraFragment : Fragment() {

    private var binding: CameraLayoutBinding? = null
    private val probeRunning = AtomicBoolean(false)
    @Volatile private var previewReady = false
    private val recording3 = AtomicBoolean(false)
    @Volatile private var captureMode: CaptureMode = CaptureMode.RECORD
    private val mainHandler = Handler(Looper.getMainLooper())
    private var fullscreen = false
    @Volatile private var mirrorUsb = false
    private var captureToggled = false
    private var resolutionTierIndex = 1
    private var backPressCallback: FullscreenBackCallback? = null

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
            // Removed first so repeated resumes never queue more than one auto-hide.
            mainHandler.removeCallbacks(autoHideTask)
            mainHandler.postDelayed(autoHideTask, 1000L)
        }
        // Retry and failure counters start fresh on every resume, whatever the mode.
        connectAttempts = 0
        failureCount = 0
        lastProbeMillis = 0L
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
            // After background keep-alive, an open USB session with a device still listed is kept
            // as is. Only its absence resets the session.
            if (cameraMode == ConnectionMode.USB && cameraOpened && list.isNotEmpty()) {
                showMessage("回前台", 6000L)
            } else if (cameraMode == ConnectionMode.USB) {
                Logger.debug(
                    "后台期间 USB 设备已不在（devices=${list.size}），复位会话 UI",
                    mapOf("devices" to list.size)
                )
                mainHandler.removeCallbacks(clearMessageRunnable)
                cameraOpened = false
                builtinMode = false
                recording2 = false
                previewReady2 = false
                healthy = false
                lastFrameTime = 0L
                stopKeepAliveService()
                // Mode is cleared before the control and device refresh calls that follow.
                cameraMode = ConnectionMode.NONE
                // Recording is stopped only if one was actually running.
                if (recording3.get()) {
                    stopUsbRecording()
                }
                resetControls()
                exitFullscreenMode()
                updateControls()
                refreshUsbDevice()
            }
        }
    }

    override fun onStart() {
        super.onStart()
            // Registered once per start. onStop clears the field so the next start registers
            // again.
            if (usbReceiver == null) {
                usbReceiver = UsbReceiver(this, 1)
                val filter = IntentFilter().apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                }
                ColorResolver.registerReceiver(requireContext(), usbReceiver!!, filter, Context.RECEIVER_EXPORTED)
            }
            mainHandler.post(connectRunnable)
            // Listener registered on the application-context preferences, and removed from the
            // same place in onStop.
            requireContext().applicationContext.getSharedPreferences("galneto_auth", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(authPrefsListener)
    }

    override fun onStop() {
        mainHandler.removeCallbacks(connectRunnable)
        usbReceiver?.let {
            // unregisterReceiver throws if the receiver is not registered, so a failure here is
            // ignored.
            runCatching { requireContext().unregisterReceiver(it) }
        }
        usbReceiver = null
        mainHandler.removeCallbacks(sessionTimeoutRunnable)
        unregisterUsbReceiver()
        requireContext().applicationContext.getSharedPreferences("galneto_auth", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(authPrefsListener)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            barcodeScanner = BarcodeScanProcessor(
                requireContext().applicationContext,
                ScanAndAuthHandler(this, 2)
            ).also { scanner ->
                scanner.saveFrames = true
                // Frame dumps are capped at 40, at least 1.5 s apart, and the counter restarts
                // with each new view.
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
        // The engine outlives the view. Its init, listener and state callback are set only once,
        // while frameSink is replaced so frames reach the current view.
        if (engine.cameraHelper == null) {
            engine.listener = connectionListener
            val uvcContext = engineAppContext.applicationContext
            engine.appContext = uvcContext
            UVCUtils.init(uvcContext)
            val helper = CameraHelper()
            helper.setStateCallback(engine.stateCallback)
            engine.cameraHelper = helper
        }
        engine.frameSink = UsbCameraCallback(this, 1)

        val ctx = context
        if (ctx != null) {
            mirrorUsb =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("mirror_usb", false)
            takingPhoto =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("mirror_builtin", false)
            val modeVal =
                E0_2.c(ctx, "galneto_settings", 0, "capture_mode", 0)
            // Only a stored 1 selects photo mode, and any other value falls back to record.
            captureMode = if (modeVal == 1) CaptureMode.PHOTO else CaptureMode.RECORD
            val tierIdx = E0_2.c(ctx, "galneto_settings", 0, "usb_resolution_tier", 1)
            // The index is clamped to 0..3, and getOrNull also covers a shorter tier list. With no
            // match, the current preview size stays.
            resolutionTiers.getOrNull(tierIdx.coerceIn(0, 3))
                ?.let { applyUsbResolution(it) }
            resolutionTierIndex = 1
            recordAudio =
                ctx.applicationContext.getSharedPreferences("galneto_settings", Activity.MODE_PRIVATE)
                    .getBoolean("builtin_hd_recording", false)
        }

        // Throws if the binding was not created before this point.
        val b = binding!!
        b.cameraPreview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        b.btnConnect.setOnClickListener(CameraClickHandler(this, 0))
        refreshAuthVisibility()
        b.btnCloseCamera.setOnClickListener(CameraClickHandler(this, 4))
        b.btnBack.setOnClickListener(CameraClickHandler(this, 5))
        b.btnCapture.setOnClickListener(CameraClickHandler(this, 6))
        b.btnFullscreen.setOnClickListener(CameraClickHandler(this, 7))
        b.btnExit.setOnClickListener(CameraClickHandler(this, 8))
        b.btnSettings.setOnClickListener(CameraClickHandler(this, 9))
        b.hintText.setOnClickListener(CameraClickHandler(this, 10))
        b.hintBar.setOnClickListener(CameraClickHandler(this, 11))
        b.btnRecord.setOnClickListener(CameraClickHandler(this, 12))
        b.btnSwitch.setOnClickListener(CameraClickHandler(this, 1))
        b.btnMirror.setOnClickListener(CameraClickHandler(this, 2))
        b.btnResolution.setOnClickListener(CameraClickHandler(this, 3))

        updateCaptureButtonText()
        updateControls()
        refreshUsbDevice()
        getExecutor().execute(StorageCheckTask(this, requireContext().applicationContext, 1))

        backPressCallback = FullscreenBackCallback(this)
        // Tied to the view lifecycle, so the callback is dropped when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback!!)

        ViewListeners.setInsetsListener(b.root, UsbCameraCallback(this, 2))
    }

    private var messageText: String? = null
    private var messageDuration: Long = 0
    @Volatile
    private var lastFormat = 0

    private fun applyUsbPreviewTransform() {
        val textureView = previewView ?: return
        val viewWidth = textureView.width
        val viewHeight = textureView.height
        // Skips until both layout and a resolution exist, since a zero size would divide by zero
        // below.
        if (viewWidth <= 0 || viewHeight <= 0 || previewWidth <= 0 || previewHeight <= 0) {
            LogHolder.debug("applyUsbPreviewTransform skip: vw=$viewWidth vh=$viewHeight cw=$previewWidth ch=$previewHeight")
            return
        }
        textureView.surfaceTexture?.setDefaultBufferSize(previewWidth, previewHeight)

        // setRectToRect undoes the TextureView's stretch of the buffer to the view, then postScale
        // fits it whole. Example: view 1080x1920, buffer 1280x720 gives scale = min(1920/720,
        // 1080/1280) = 0.84375, shown as 1080x607 centred.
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
        LogHolder.debug(
            "applyUsbPreviewTransform: view=${viewWidth}x${viewHeight} buffer=${previewWidth}x${previewHeight} scale=$scale centerFit -> scaled=${(previewWidth * scale).toInt()}x${(previewHeight * scale).toInt()}")
    }

    private fun stopUsbRecording() {
        if (delayedStopPending) {
            delayedStopPending = false
            mainHandler.removeCallbacks(delayedStopRunnable)
            elapsedMillis = 0L
        }
        // With nothing recording, the stop is reported as done at once and no engine work is
        // queued.
        if (!recording3.get()) {
            onRecordStopped(true)
            return
        }
        // The 8 s watchdog is armed only on the first stop request. Repeated calls while a stop is
        // pending do not push it back.
        if (lastScanTime == 0L) {
            mainHandler.removeCallbacks(detachRunnable)
            mainHandler.postDelayed(detachRunnable, 8000L)
        }
        lastScanTime = System.currentTimeMillis()
        Logger.log("VIDEO", "UsbCameraFragment.stopUsbRecording", "停止 USB 录像 order=${Logger.orderTag(customFileName)}")
        // The stop runs on the engine executor, not on the main thread.
        engine.executor.execute(StaleRecordingAborter(engine, 1))
    }

    private fun exitFullscreenMode() {
        if (!fullscreen) return
        fullscreen = false
        // Wrapped because the activity may be gone or may reject the change.
        runCatching { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        setSystemBarsLight(false)
        hideStatusBanner()
        binding?.statusBanner?.visibility = View.GONE
        binding?.hintLayout?.visibility = View.GONE
        applyLayoutMode(false)
        binding?.hintText?.setText(getString(R.string.usb_camera_back_hint))
        binding?.hintBar?.visibility = View.GONE
        // Disabled so back presses outside fullscreen reach the default handling.
        backPressCallback?.isEnabled = false
        refreshAuthVisibility()
    }

    private fun applyUsbResolution(tier: ResolutionTier) {
            previewWidth = tier.width
            previewHeight = tier.height
            frameRate2 = tier.fps
    }

    private fun showMessage(text: String, durationMs: Long) {
        messageText = text
        messageDuration = durationMs
        lastFormat = connectAttempts
        // Both timers restart, so a newer message gets its own 3 s hide and full duration instead
        // of an older message's timers.
        mainHandler.removeCallbacks(clearMessageRunnable)
        mainHandler.removeCallbacks(hideMessageRunnable)
        mainHandler.postDelayed(hideMessageRunnable, 3000L)
        mainHandler.postDelayed(clearMessageRunnable, durationMs)
    }

    private fun updateCaptureButtonText() {
        val b = binding ?: return
        b.btnCapture.setText(getString(if (captureToggled) R.string.usb_camera_button_audio else R.string.usb_camera_button_capture))
    }

    private fun bindUsbCamera(
        useCases: List<UseCase>,
        cameraProvider: ProcessCameraProvider,
        selector: CameraSelector
    ): LifecycleCamera {
        // Unbinding first leaves only these use cases bound, tied to the view lifecycle.
        cameraProvider.unbindAll()
        return cameraProvider.bindToLifecycle(viewLifecycleOwner, selector, *useCases.toTypedArray())
    }

    private fun updateCloseButton() {
        val btn = binding!!.btnCloseCamera
        when (cameraMode) {
            ConnectionMode.USB -> {
                btn.setText(getString(R.string.usb_camera_close))
                btn.setTextColor(-1)
                btn.setEnabled(true)
            }
            // With no camera open, the button is enabled only while a device is listed.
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
     * Throttled probe. It starts only when no probe result exists yet or the last one is over 3 s
     * old, and only if no probe is running. A probe flagged as running for more than 5 s since its
     * trigger is treated as stuck and overridden.
     */
    private fun checkCameraReady(): Boolean {
        val now = System.currentTimeMillis()
        val lastProbe = lastProbeMillis
        if ((lastProbe == 0L || now - lastProbeMillis > 3000L) &&
            (probeRunning.compareAndSet(false, true) || now - lastTriggerMillis > 5000L)
        ) {
            lastTriggerMillis = now
            // Set again because the stuck-probe path reaches here without the compareAndSet having
            // succeeded.
            probeRunning.set(true)
            analysisExecutorHolder.value.execute(StateUpdateTask(this, lastProbe != 0L, 2))
        }
        // Until a first probe result exists, this reports not ready even if previewReady is stale
        // from an earlier session.
        return if (lastProbe == 0L) false else previewReady
    }

    private fun updateRecordButtonColor() {
        val b = binding ?: return
        val btn = b.btnRecord ?: return
        // Highlighted only while recording with a camera mode active.
        val active = isRecordingActive() && cameraMode != ConnectionMode.NONE
        btn.setTextColor(if (active) -11884289 else -0x1)
        btn.setStrokeColor(ColorStateList.valueOf(if (active) -11884289 else 0x66ffffff))
    }

    private fun autoConnect() {
        if (binding == null) return
        // The hardware-warning latch blocks only this automatic path.
        if (isHidden || hardwareWarned) {
            if (hardwareWarned) {
                Logger.log("CAM", "UsbCameraFragment.autoConnect", "硬件问题门闩生效，跳过自动连接（手动点连接可复位重试）")
            }
            return
        }
        if (builtInActive || builtinMode || cameraOpened || cameraMode == ConnectionMode.USB) return
        // If isCameraOpened throws, the exception fails the Boolean cast and the camera counts as
        // not open.
        if ((runCatching { engine.isCameraOpened }.getOrElse { it } as? Boolean) == true) return
        val devices = engine.listDevices()
        if (devices.isEmpty()) return
        // Only the first listed device is considered, and it must pass the model restriction
        // before any activation prompt.
        val device = devices.first()
        val product = runCatching { device.productName }.getOrNull()
        val pid = productIdHex(device)
        if (!AuthManager.matchesRestriction(requireContext(), product, pid)) {
            Logger.log("AUTH", "UsbCameraFragment.autoConnect", "型号未授权 product=$product pidHex=$pid vidHex=${vendorIdHex(device)} allowed=${AuthManager.getCamera(requireContext())}")
            return
        }
        // A true result means activation is still needed, so no connection is started.
        if (promptActivation("连接摄像头")) return
        Logger.debug(
            "已授权设备自动连接 device=${device.deviceName}",
            mapOf("device" to device.deviceName)
        )
        startConnect()
    }

}
