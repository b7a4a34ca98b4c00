package app.galneto

import A.B0_2
import A.L0_2
import A.g0_2
import A.l0_2
import A.v0_2
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaPlayer
import android.os.Handler
import android.util.Size
import android.view.View
import androidx.camera.lifecycle.LifecycleCamera
import androidx.fragment.app.Fragment
import app.camera.CameraLayoutBinding
import app.camera.util.CameraUiUtils
import app.crash.Logger
import app.auth2.AuthManager
import app.galneto.util.BindStats
import java.util.concurrent.atomic.AtomicBoolean
import app.imageanalysis.c0_2
import app.imageanalysis.p0_2

class UsbCameraFragment : Fragment() {

    companion object {
        @Volatile
        @JvmField
        var instanceActive = false
    }

    @Volatile
    var mediaPlayer: MediaPlayer? = null

    var lastActiveTime: Long = 0L

    var imageCapture: app.imageanalysis.O_2? = null

    var videoCapture: O.L_2? = null

    var cameraSelector: y.q_2? = null

    @Volatile
    var frameWidth: Int = 0

    @Volatile
    var frameHeight: Int = 0

    @Volatile
    var cameraOpenStatus: String? = null

    var previewUseCase: c0_2? = null

    @Volatile
    var usbDeviceConnected = false

    @Volatile
    var scanFrameSuppressed = false

    var binding: CameraLayoutBinding? = null

    @Volatile
    var cameraReady = false

    var scanFrameDisabled = false

    @Volatile
    var frameCount: Long = 0L

    @Volatile
    var hasCameraError = false

    var frameBuffer: ByteArray? = null

    @Volatile
    var bindingAttemptTime: Long = 0L

    @Volatile
    var lastFrameTime: Long = 0L

    @Volatile
    var frameCheckActive = false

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

    var isFullscreen = false

    var usbCameraOpenSuccess = false

    @Volatile
    var recordOnlyBound = false

    var builtinHdRecording = false

    @Volatile
    var analysisBound = false

    val resolutionTiers: List<ResolutionTier>

    var resolutionTierIndex = 0

    @Volatile
    var cameraMode: CameraMode

    val recording: AtomicBoolean

    @Volatile
    var bindAttempts = 0

    val minStableFps: Int

    @Volatile
    var currentFps = 0

    val hideControlsRunnable: FragmentAction

    val mainHandler: Handler

    @Volatile
    var sensorOrientation = 0

    val frameMonitorRunnable: PeriodicCheck

    val fpsUpdateRunnable: PeriodicCheck

    val statusRefreshRunnable: FragmentAction

    fun updateControls() {
        // Nothing to update once the view binding is gone.
        if (binding == null) {
            return
        }
        val active = cameraMode != CameraMode.NONE
        // The screen stays on only while a camera mode is active.
        binding!!.rootLayout.keepScreenOn = active
        val b = binding!!
        if (!active) {
            b.controlsOverlay.visibility = View.GONE
            setControlsVisible(false)
        } else {
            b.controlsOverlay.visibility = View.VISIBLE
            // Controls are forced visible while recording or while orientation is locked.
            setControlsVisible(recording.get() || isOrientationLocked)
        }
        // The overlay stays visible during recording or orientation lock, but its children are
        // disabled.
        CameraUiUtils.setEnabledRecursive(b.controlsOverlay, active && !recording.get() && !isOrientationLocked)
        b.touchInterceptor.visibility = if (active) View.VISIBLE else View.GONE
        val needsActivation = AuthManager.needsActivation(requireContext())
        // USB mode also requires cameraReady; built-in mode does not. The preference defaults to
        // showing the frame.
        val showScanFrame = active && !scanFrameSuppressed &&
            (cameraMode == CameraMode.BUILTIN || cameraReady) &&
            requireContext().applicationContext.getSharedPreferences("galneto_settings", 0)
                .getBoolean("show_scan_frame", true) &&
            !needsActivation && !scanFrameDisabled
        b.scanFrameOverlay.visibility = if (showScanFrame) View.VISIBLE else View.GONE
        b.activationOverlay.visibility = if (active && needsActivation) View.VISIBLE else View.GONE
        // Close and more stay enabled in every state.
        b.btnClose.isEnabled = true
        b.btnMore.isEnabled = true
        // Stays enabled while fullscreen even with no active mode.
        b.btnFullscreen.isEnabled = active || isFullscreen
        val canCapture = active && !recording.get()
        // Hidden entirely in built-in mode. While recording or locked it is INVISIBLE, which keeps
        // its layout space.
        b.btnRecord.visibility = if (cameraMode == CameraMode.BUILTIN) {
            View.GONE
        } else if (!recording.get() && !isOrientationLocked) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        b.btnRecord.isEnabled = canCapture
        b.btnPhoto.visibility = View.GONE
        b.btnFlash.isEnabled = canCapture
        b.btnSwitchCamera.isEnabled = active
        updateScanFrameStyle()
        // Shown only for a connected USB camera that opened successfully.
        b.debugOverlay.visibility =
            if (cameraMode != CameraMode.USB || !usbDeviceConnected || !usbCameraOpenSuccess) View.GONE else View.VISIBLE
        updateFullscreenIcon()
        updateHintVisibility()
        updateCloseButton()
        updateRecordButtonColor()
        updateResolutionText()
        updateCaptureButtonText()
        updateModeLabel()
        refreshAuthVisibility()
        mainHandler.post(FragmentAction(this, 16))
    }

    fun bindUseCases(cameraProvider: androidx.camera.lifecycle.d_2, recordOnly: Boolean) {
        bindingStartTime = System.currentTimeMillis()
        bindingAttemptTime = 0L
        // Falls back to the activity's display when the view finder is not attached, and to 0 when
        // neither is available.
        val rotation = binding?.viewFinder?.display?.rotation ?: activity?.display?.rotation ?: 0
        val hdRecording = requireContext().applicationContext.getSharedPreferences("galneto_settings", 0)
            .getBoolean("builtin_hd_recording", false)
        builtinHdRecording = hdRecording
        // resolutionTierIndex must be a valid index into resolutionTiers, or this throws.
        val tier = resolutionTiers[resolutionTierIndex]
        // In HD mode the preview gets the default selector instead of the tier-sized one.
        val previewSelector = if (hdRecording) {
            null
        } else {
            M.b_2(M.a_2.b, M.c_2(Size(tier.width, tier.height)), null)
        }
        val defaultSelector = M.b_2(M.a_2.c, null, null)
        val captureSelector = M.b_2(M.a_2.c, M.c_2(Size(1920, 1080)), null)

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
        // Long arithmetic keeps the product from overflowing Int. The 1280x720 default gives
        // 921600 * 193 / 100 = 1778688 bit/s. A 1920x1080 tier gives 4002048. A 3840x2160 tier
        // would give 16008192, which is clamped to 8000000.
        val bitrate = ((if (hdRecording) tier.height else 720).toLong() * recordWidth * 193L / 100L)
            .coerceIn(1500000L, 8000000L).toInt()
        val recorderBuilder = B0.g_2()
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
        // The provider is reset with g() before any bind attempt, and again after each failed
        // attempt below.
        cameraProvider.g()

        // Prefer the back camera and fall back to the front one
        val selector: y.q_2
        // An exception from the check counts as "not available". With neither camera available,
        // binding stops with an exception; the front camera is used only after a toast.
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
        // Both flags are reset first so they describe only this bind. A later success sets
        // analysisBound again.
        analysisBound = false
        recordOnlyBound = false
        var camera: LifecycleCamera?
        if (!hdRecording) {
            // Try four streams, then three, then preview + recording only
            val analysis = bindCamera(this, rotation)
            // Ladder of bind attempts. The four-stream bind needs analysis, capture and video all
            // non-null. After each failure the provider is reset with g(), and any Throwable from
            // that reset is swallowed so the next, smaller attempt still runs.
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
                // Last resort, not wrapped in try: a failure here propagates out of bindUseCases.
                // listOfNotNull drops video if it is null, leaving preview alone.
                camera = bindUsbCamera(listOfNotNull<p0_2>(video, preview), cameraProvider, selector)
            }
        } else if (recordOnly) {
            // Record-only binds no capture or analysis use case, so analysisBound stays false.
            recordOnlyBound = true
            camera = bindUsbCamera(listOfNotNull<p0_2>(video, preview), cameraProvider, selector)
        } else {
            // Without record-only, HD mode binds capture, preview and analysis. Video is never
            // part of this branch.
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

        // Without a bound camera the previous sensorOrientation is kept.
        val boundCameraInfo: g0_2? = if (camera != null) camera.c.p else null
        sensorOrientation = if (boundCameraInfo != null) boundCameraInfo.a.b() else sensorOrientation

        // Check whether the recorder supports the selected resolution tier
        if (camera != null) {
            try {
                val recorderCameraInfo: L0_2 = camera.c.p
                val supported = B0.g_2(recorderCameraInfo).F(y.w.d)
                // An empty list leaves currentSupportedQualities and the stored tier untouched.
                if (supported.isNotEmpty()) {
                    currentSupportedQualities = supported
                    if (supported.contains(qualityForIndex(resolutionTierIndex))) {
                        val tierIndex = resolutionTierIndex
                        // The tier is persisted only when the recorder lists it. commit() writes
                        // synchronously, and the stored index is clamped to 0..3.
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

        // The bind check runs 2 s after binding and gets the same mode flags and preview.
        mainHandler.postDelayed(BindCheckRunnable(this, hdRecording, recordOnly, preview), 2000L)
        scheduleHide()
        frameCheckActive = true
        // Removing the callback before reposting keeps at most one pending frame monitor.
        mainHandler.removeCallbacks(frameMonitorRunnable)
        mainHandler.postDelayed(frameMonitorRunnable, 1000L)
        previewUseCase = preview
        computePreviewSize(preview)
        mainHandler.post(FragmentAction(this, 23))
        mainHandler.postDelayed(FragmentAction(this, 24), 800L)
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
}
