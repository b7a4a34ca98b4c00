package app.galneto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import databinding.CameraLayoutBinding
import app.crash.Logger
import app.media.BuiltInFrameRecorder
import app.perf.stats.LatencyStats
import app.camera.util.CameraUiUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class UsbCameraFragment : Fragment() {

    var binding: CameraLayoutBinding? = null
    val recording3 = AtomicBoolean(false)
    @Volatile var builtinMode = false
    @Volatile var cameraBound = false
    @Volatile var cameraStatus: String? = null
    var builtInRecording: BuiltInFrameRecorder? = null
    @Volatile var elapsedMillis = 0L
    @Volatile var currentFilePath: String? = null
    @Volatile var customFileName: String? = null
    @Volatile var connectStartMillis = 0L
    @Volatile var elapsedMillis2 = 0L
    var fullscreen = false
    var cameraProvider: androidx.camera.lifecycle.d_2? = null
    var frameBuffer3: ByteArray? = null
    @Volatile var currentSeq = 0
    @Volatile var hardwareWarned = false
    @Volatile var lastFrameTime2 = 0L
    @Volatile var bindAttempts = 0
    var cameraEventListener: FetchTask? = null
    var camera2: app.imageanalysis.D_2? = null
    var lastPreviewMillis = 0L
    var deviceList: List<*>? = null
    var previewHeight = 0
    @Volatile var frameRate = 0
    @Volatile var frameHeight2 = 0
    var analysisUseCase: O.L_2? = null
    var recording: O.E_2? = null
    var frameRate2 = 0
    var rotationDegrees = 0
    var builtinHdRecording = false
    @Volatile var builtinDisabled = false
    @Volatile var autoFocusEnabled = false
    var updateAttempts = 0
    val mainHandler = Handler(android.os.Looper.getMainLooper())
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var cachedLabel: String? = null
    val scheduleHideTask = CameraStateTask(this)

    fun startBuiltInRecording(fileName: String?) {
        val provider = cameraProvider
        if (provider == null) {
            showToast(Toast.LENGTH_SHORT, "相机未就绪")
            return
        }
        val recorder = builtInRecording
        // A recorder already capturing makes this a no-op, so a repeated start never opens a
        // second file.
        if (recorder != null && recorder.recording.get()) return
        // While recording3 is still set and a recorder object exists, the start is re-posted after
        // 300 ms with the same file name instead of running now.
        if (recording3.get() && builtInRecording != null) {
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
            // HD mode rebinds the provider with its recording use cases first. If that throws, the
            // idle bindings are restored and the start is dropped with a toast.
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
            val analyzer = analysisUseCase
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
            // A null or blank name gets a generated path, and customFileName stays null for it.
            customFileName = if (fileName.isNullOrBlank()) null else fileName
            val settings = analyzer.I() as O.D_2
            val session = O.n_2(requireContext(), settings, A.x_2(file).S())
            val recordAudio = requireContext().applicationContext
                .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("record_audio", false)
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            // This is called only when the record_audio setting is on and RECORD_AUDIO is granted.
            if (recordAudio) session.b()
            elapsedMillis = System.currentTimeMillis()
            // Both outcomes of this try end the method, so the frame-feed recorder below runs only
            // when cameraBound is true and compat mode is off.
            return try {
                recording = session.a(getExecutor(), CaptureResultCallback(this, file, compatMode, outputPath))
                val startClock = elapsedMillis
                // The start latency is recorded only when a start clock was set. A value of 0
                // means no start is pending.
                if (startClock > 0L) LatencyStats.recordStart("BUILTIN", System.currentTimeMillis() - startClock, true)
                Unit
            } catch (e: Exception) {
                val stopClock = elapsedMillis
                // elapsedMillis is reset to 0 so later readers do not treat the failed attempt as
                // a running recording. The partly created file and the custom name are dropped
                // too.
                elapsedMillis = 0L
                if (stopClock > 0L) LatencyStats.recordStart("BUILTIN", System.currentTimeMillis() - stopClock, false)
                file.delete()
                customFileName = null
                restoreSession()
                showToast(Toast.LENGTH_LONG, getString(R.string.rec_error_fmt, e.message ?: "record error"))
            }
        }
        // A detached fragment has no context, so the start is abandoned here.
        val appContext = context?.applicationContext ?: return
        // This is 0 in fullscreen and 90 otherwise. It is later stored as rec.rotationDegrees.
        var targetWidth = if (fullscreen) 0 else 90
        // A frame size that is 0 or negative, meaning not yet known, falls back to 1920x1080.
        val width = frameRate.takeIf { it > 0 } ?: 1920
        val height = frameHeight2.takeIf { it > 0 } ?: 1080
        // A rotated output swaps width and height
        val swap = targetWidth == 90 || targetWidth == 270
        val outWidth = if (swap) height else width
        val outHeight = if (swap) width else height
        // Sizes under 16 px on either side are rejected as a camera that is not ready.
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
        // The callback is built before the recorder it reports on, so it gets this one-slot
        // holder. The slot is filled right after construction, before any recording state is set.
        val recorderHolder = arrayOfNulls<BuiltInFrameRecorder>(1)
        val callback = RecordingCallback(recorderHolder, outWidth, outHeight, file, watermark, applyMirror,
            recordAudio, this, startClock, appContext, customName)
        val rec = BuiltInFrameRecorder(callback)
        recorderHolder[0] = rec
        builtInRecording = rec
        // If the flag is already set, the error goes through the callback and no state below is
        // touched.
        if (!rec.recording.compareAndSet(false, true)) {
            callback.onError("already recording")
            return
        }
        // All per-recording state is reset, so nothing from a previous run leaks into this file.
        rec.frameQueue.clear()
        // With audio there are two tracks, audio and video. Without it there is only the video
        // track.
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
        // Only the time spent in notifyRecordStarted is logged, together with the calling thread.
        notifyRecordStarted()
        Logger.d("PERF", "UsbCameraFragment.onRecordStarted", "开始录制UI耗时=${System.currentTimeMillis() - startTime2}ms 线程=${Thread.currentThread().name}")
    }

    /**
     * Repositions controlPanel. Every anchor is cleared first, so constraints from the other
     * layout cannot stay in effect.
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
        // Portrait, or a landscape configuration, centers the panel horizontally. In portrait it
        // is pinned to the parent bottom, otherwise it sits above hintView, with a 16 dp bottom
        // margin in both cases.
        if (isPortrait || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            if (isPortrait) params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            else params.bottomToTop = R.id.hintView
            params.setMargins(0, 0, 0, dpToPx(16))
        } else {
            // The remaining case aligns the panel to the start, between previewContainer and
            // hintView, with a 12 dp start margin.
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToBottom = R.id.previewContainer
            params.bottomToTop = R.id.hintView
            params.horizontalBias = 0.5f
            params.setMargins(dpToPx(12), 0, 0, 0)
        }
        root.layoutParams = params
    }

    /**
     * Does nothing without a view. The autoFocusEnabled flag lets only one run be pending at a
     * time. removeCallbacks before post keeps the task from being queued twice.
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
     * Needs a live binding, because the !! throws after the view is destroyed. Portrait stacks
     * buttonBar at the end edge and centerBar at the start edge. Landscape lays both out
     * horizontally across the full width.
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
            // A width of 0 with both start and end constraints makes the bar stretch between them.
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
        // Index 0 is 0, so the first of the six firstRow buttons has no leading gap in landscape.
        // The other five get a gap of inset.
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
                // Material's minimum size and vertical insets are removed so the button fits its
                // fixed 120x44 dp.
                button.minimumWidth = 0
                button.minimumHeight = 0
                button.insetTop = 0
                button.insetBottom = 0
            } else {
                // In landscape these four buttons split the row evenly by weight, each 56 dp tall
                // with 4 dp insets.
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
        // 0x80000000 is black at 50% alpha. Portrait uses it as a translucent tint, and landscape
        // clears the tint to null.
        val translucentTint = ColorStateList.valueOf(0x80000000.toInt())
        val makeInset = listOf(b.btnFirst, b.btnThird, b.btnFourth, b.btnFifth, b.btnSecond, b.btnSeventh, b.btnNinth, b.btnTenth)
        for (v in makeInset) {
            v.backgroundTintList = if (isPortrait) translucentTint else null
        }
        // btnEighth keeps its current tint while recording3 is set.
        if (!recording3.get()) {
            b.btnEighth.backgroundTintList = if (isPortrait) translucentTint else null
        }
        // Unlike the buttons, accentView gets hud_reserved in landscape instead of a null tint.
        b.accentView.backgroundTintList = if (isPortrait) translucentTint else ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.hud_reserved))
        // The control panel is repositioned last, after hintView's constraints for this
        // orientation are already set.
        adjustControlPanel(isPortrait)
    }


}
