package app.galneto

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import app.camera.util.CameraUiUtils
import app.crash.Logger
import app.handlers.CompleterTask
import app.galneto.databinding.CameraLayoutBinding
import app.uvc.RecordingWorker
import app.uvc.UvcEngine
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class UsbCameraFragment : Fragment() {

    private var binding: CameraLayoutBinding? = null

    // ==================== 状态变量 ====================
    @Volatile private var cameraMode = CameraType.NONE
    @Volatile private var closeRequested = false
    private var cameraReadyPending = false
    @Volatile private var connecting = false
    @Volatile private var cameraOpened = false
    @Volatile private var healthy = false
    @Volatile private var currentSeq = 0
    @Volatile private var lastFrameTime = 0L
    @Volatile private var autoConnectPaused = false
    @Volatile private var pendingRecordReset = false
    @Volatile private var currentFilePath: String? = null

    private lateinit var mainHandler: Handler
    private lateinit var backgroundExecutor: ExecutorService

    @Volatile private var frameBuffer: ByteArray? = null
    @Volatile private var frameWidth = 0
    @Volatile private var frameHeight = 0

    private var previewWidth = 0
    private var previewHeight = 0
    private lateinit var resolutionTiers: List<ResolutionTier>
    private var resolutionTierIndex = 0

    private val engine = UvcEngine()

    private lateinit var hideControlsTask: DelayedTask
    private lateinit var hideOverlayTask: DelayedTask
    private lateinit var frameRunnable: UsbCameraWatchdog
    private lateinit var cameraReadyTask: DelayedTask

    // ==================== 录制状态 ====================
    private val recording = AtomicBoolean(false)

    private var recordStartTime = 0L

    // ==================== 工具方法：updateResolutionLabel / updateScanFrameStyle / updateHintVisibility ====================

    /** 根据当前 [cameraMode] 显示分辨率名称；USB 相机找不到对应档位时显示“宽×高”。 */
    fun updateResolutionLabel() {
        // Throws if called while binding is null. updateScanFrameStyle instead returns quietly.
        val b = binding!!
        val label = when (cameraMode) {
            CameraType.EXTERNAL_USB ->
                resolutionTiers.firstOrNull { it.width == previewWidth && it.height == previewHeight }?.label
                    ?: "$previewWidth\u00d7$previewHeight"
            CameraType.BUILT_IN ->
                resolutionTiers.getOrNull(resolutionTierIndex)?.label ?: getString(R.string.resolution_default)
            CameraType.NONE -> getString(R.string.resolution_default)
        }
        b.resolutionText.text = label
    }

    /** 根据当前 [cameraMode] 与“显示扫码框”开关同步扫码按钮颜色：
     *  已连接且开关开启时为蓝色，否则为白色文字和半透明描边 */
    fun updateScanFrameStyle() {
        val b = binding ?: return
        val root = b.scanButton
        val connected = cameraMode != CameraType.NONE
            && requireContext().applicationContext
                .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("show_scan_frame", true)
        // 0xFF4AA8FF exceeds Int range and is a Long literal, so it needs toInt(). 0x66FFFFFF
        // already fits in an Int.
        root.setTextColor(if (connected) 0xFF4AA8FF.toInt() else Color.WHITE)
        root.strokeColor = ColorStateList.valueOf(if (connected) 0xFF4AA8FF.toInt() else 0x66FFFFFF)
    }

    /** 扫码冷却拦截结果上报：写日志 + 提示用户间隔时间。 */
    fun reportDuplicateScan(trimmed: String, sinceLast: Long, cooldown: Long) {
        Logger.d("同条码冷却拦截 code=$trimmed elapsed=${sinceLast}ms cooldown=$cooldown")
        // Integer division truncates, so a 2500 ms cooldown shows as "2 秒".
        showHint("同条码需间隔 ${(cooldown / 1000).toInt()} 秒扫码")
    }

    /** 未连接且不在连接中时显示提示文字，否则隐藏。 */
    fun updateHintVisibility() {
        activity?.findViewById<View>(R.id.scanURLHintText)?.visibility =
            if (cameraMode == CameraType.NONE && !connecting) View.VISIBLE else View.GONE
    }

    // ==================== capture() ====================

    /** 统一入口。
     *
     *  正在录制时拍照存到与视频对应的路径，并附带当前录制时长。
     */
    fun capture(barcodeUrl: String? = null) {
        if (promptActivation("拍照")) return
        val wm = if (recording.get()) {
            // Wall-clock time can step backwards, so a negative elapsed value is clamped to 0. For
            // example, 125 s gives "视频第2分5秒" and 45 s gives "视频第45秒".
            var elapsed = (System.currentTimeMillis() - recordStartTime) / 1000
            if (elapsed < 0L) elapsed = 0L
            val mins = elapsed / 60
            val secs = elapsed % 60
            if (mins > 0) "视频第${mins}分${secs}秒" else "视频第${secs}秒"
        } else null

        when (cameraMode) {
            CameraType.NONE -> showToast(0, getString(R.string.camera_not_connected))
            CameraType.EXTERNAL_USB -> {
                playShutterSound()
                // While recording with a known file, the photo path is derived from the video
                // path. Otherwise a barcode gives a named path and anything else gets a plain
                // photo path.
                val jpegFile = if (recording.get() && currentFilePath != null) {
                    File(CameraUiUtils.photoPathForVideo(currentFilePath!!))
                } else if (barcodeUrl != null) {
                    File(CameraUiUtils.createNamedPhotoPath(requireContext(), barcodeUrl))
                } else {
                    File(CameraUiUtils.createPhotoFilePath(requireContext()))
                }
                engine.takePicture(jpegFile, CompleterTask(this, barcodeUrl, wm, 2, false))
            }
            CameraType.BUILT_IN -> {
                // The volatile frame fields are copied once so the check and the worker see the
                // same buffer and size.
                val jpeg = frameBuffer
                val w = frameWidth
                val h = frameHeight
                if (jpeg != null && w > 0 && h > 0) {
                    // Auto-connect is paused before the background save is queued.
                    autoConnectPaused = true
                    playShutterSound()
                    backgroundExecutor.execute(RecordingWorker(this, barcodeUrl, jpeg, w, h, wm))
                } else {
                    showToast(0, "相机未就绪")
                }
            }
        }
    }

    fun stopCapture() {
        when (cameraMode) {
            CameraType.NONE -> {
                // 未连接→检测设备
                val devices = engine.listDevices()
                // With no devices found, the USB device state is refreshed. Otherwise scanning
                // starts.
                if (devices.isEmpty()) {
                    showToast(0, getString(R.string.no_camera_detected))
                    refreshUsbDevice()
                } else { startScan() }
            }
            CameraType.BUILT_IN -> {
                // 录制中→停止录制+关闭相机
                if (recording.get()) stopBuiltInRecording()
                releaseCamera(true)
            }
            // 已连接→停止录制+关闭相机
            CameraType.EXTERNAL_USB -> {
                if (recording.get()) {
                    // The reset flag is set before stopUsbRecording() so it is already visible
                    // when that stop completes.
                    pendingRecordReset = true
                    cameraReadyPending = false
                    // Drops any queued camera-ready callback so it cannot fire after the user has
                    // asked to stop.
                    mainHandler.removeCallbacks(cameraReadyTask)
                    stopUsbRecording()
                } else {
                    cameraReadyPending = false
                    mainHandler.removeCallbacks(cameraReadyTask)
                    // While a connect is still pending, closing goes through the watchdog stall
                    // path and returns before engine.closeCamera() is called.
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
                    // A throwing engine query is read as false. The value is only logged.
                    val stuckStatus = runCatching { engine.cameraOpened }.getOrDefault(false)
                    val message = "点击关闭 USB：cameraOpened=$opened frames=$frames engineOpen=$stuckStatus"
                    Logger.d(
                        message,
                        mapOf("cameraOpened" to cameraOpened, "frameCount" to currentSeq),
                    )

                    // A zero lastFrameTime means no frame has arrived yet. Long.MAX_VALUE then
                    // exceeds the 1500 ms limit, so an opened camera that never delivered a frame
                    // goes to the watchdog.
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
                    // closeRequested is set before engine.closeCamera(), so code reacting to the
                    // close can tell it was requested.
                    closeRequested = true
                    restoreBottomNav()
                    // Removing before reposting leaves at most one pending hide, 3000 ms from the
                    // latest close.
                    mainHandler.removeCallbacks(hideOverlayTask)
                    mainHandler.postDelayed(hideOverlayTask, 3000)
                    engine.closeCamera()
                }
            }
        }
    }

}
