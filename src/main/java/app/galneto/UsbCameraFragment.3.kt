package app.galneto

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import app.crash.Logger
import app.databinding.CameraLayoutBinding
import app.perf.stats.LatencyStats
import app.perf.stats.ScanEvent
import app.scan.BarcodeScanProcessor
import app.uvc.UvcEngine
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

// This file shows part of the class UsbCameraFragment: USB detach handling, watchdog
// recovery, the status and tag text, and the start of a recording.
// Members declared in other parts and used here:
//   companion fun isWhitelistedDevice(vendorId: Int, productId: Int): Boolean
//   fun playBeep(on: Boolean)
//   fun refreshUsbDevice()
//   fun setRecordButtonState(recording: Boolean)
//   fun showToast(kind: Int, message: String)
//   fun stopKeepAliveService()
//   fun stopUsbRecording()
//   fun exitFullscreenMode()
//   fun updateControls()
class UsbCameraFragment : Fragment() {

    private var binding: CameraLayoutBinding? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioExecutor: ExecutorService
    private val recording3: AtomicBoolean
    private var detachFlag = false

    @Volatile private var cameraMode: ConnectionMode = ConnectionMode.NONE
    @Volatile private var builtInActive = false
    @Volatile private var cameraOpened = false
    @Volatile private var builtinMode = false
    @Volatile private var previewReady2 = false
    @Volatile private var backgroundKeepAlive = false
    @Volatile private var healthy = false
    @Volatile private var capturing = false
    @Volatile private var lastFrameTime: Long = 0L
    @Volatile private var hardwareWarned = false
    @Volatile private var audioEnabled = false
    private var postRetryCount = 0
    private var softResetCount = 0

    /** USB 恢复阶段：0=按配置参数起流 → 1=改用 native 默认档 → 2=强制 720P 低带宽 →
     *  之后每次冻死递增；达到上限后不再软复位，提示用户拔插。 */
    @Volatile private var recoveryStage = 0
    /** 非白名单设备的恢复阶段上限（白名单设备固定为 3） */
    private val maxStallStage: Int
    @Volatile private var vendorId = 0
    @Volatile private var productId = 0
    /** MJPEG 档位的格式类型，用于统计设备支持的 MJPEG 档位数 */
    private val mjpegFormatType: Int
    /** 看门狗判定冻死的统计窗口（毫秒） */
    private var stallWindowMs = 0L
    /** 录制中发生冻死时记下的原因，录制收尾后再处理 */
    private var pendingStallReason: String? = null
    @Volatile private var softResetInProgress = false
    @Volatile private var softResetStep = 0

    private val autoStartTask: UsbCameraTask
    private val connectCameraTask: UsbCameraJob
    private val hideControlsTask = UsbCameraTask(this, 25)
    private val clearMessageRunnable: UsbCameraJob
    private val clearConnectMessageRunnable: UsbCameraJob
    private val resetButtonRunnable: UsbCameraJob
    private val timerRunnable: UsbCameraJob
    /** 录制中拔出时延后 3s 执行 */
    private val detachRunnable: UsbCameraTask
    private val reconnectTask: UsbCameraJob
    private val resumeScanRunnable: UsbCameraTask
    private val maxDurationRunnable: UsbCameraTask

    private lateinit var engine: UvcEngine
    private var previewWidth: Int = 1280
    private var previewHeight: Int = 720
    private var frameRate2: Int = 30

    // USB 实际帧尺寸
    @Volatile private var frameWidth = 0
    @Volatile private var frameHeight = 0

    @Volatile private var customFileName: String? = null
    @Volatile private var connectAttempts: Int = 0       // 录制会话计数
    private var recordStartTime: Long = 0L               // 录制开始时间戳
    @Volatile private var elapsedMillis: Long = 0L
    private var fullscreen = false
    private var frameCountA: Long = 0
    private var frameCountB: Long = 0
    private var frameCountC: Long = 0

    // 扫码处理器
    private var barcodeScanner: BarcodeScanProcessor? = null

    /** 按预览视图的实际尺寸和相机分辨率调整扫码框边长 */
    fun updateScanFrame() {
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
        // Example: a 1080x1920 view with a 1280x720 frame gives sx=0.84375 and sy=2.667. Fill uses
        // the whole view, so the side is 1080*0.8=864. Fit gives 1080x607.5, so the side is 486.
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
        // Layout params are reassigned only when the size changes, which avoids a layout pass on
        // every call.
        if (lp.width != side || lp.height != side) {
            lp.width = side
            lp.height = side
            frame.layoutParams = lp
        }
    }

    companion object {
        @Volatile @JvmField var recording2 = false

        @Volatile @JvmField var lastActivityMillis = 0L

    }

    /** 更新状态栏与全屏状态栏的文字及名称 */
    fun updateStatusText(statusText: String) {
        // 名称超过 20 字截断加省略号；为空或空白时隐藏
        val okName = customFileName?.takeIf { it.isNotBlank() }?.let {
            if (it.length > 20) it.take(20) + "…" else it
        }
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
        builtInActive = false
        // With no view, only the state flags are cleared. No toast, UI reset or device refresh
        // happens.
        if (binding == null) {
            cameraOpened = false; builtinMode = false; recording2 = false; previewReady2 = false
            return
        }
        // Read before builtinMode is cleared below. Otherwise a built-in session would look
        // inactive.
        val wasConnected = cameraMode == ConnectionMode.USB || builtinMode
        Logger.d("CAM", "UsbCameraFragment.detach", "USB 设备物理拔出 wasActive=$wasConnected")
        mainHandler.removeCallbacks(autoStartTask)
        mainHandler.removeCallbacks(connectCameraTask)
        mainHandler.removeCallbacks(hideControlsTask)
        mainHandler.removeCallbacks(clearMessageRunnable)
        mainHandler.removeCallbacks(clearConnectMessageRunnable)
        mainHandler.removeCallbacks(resetButtonRunnable)
        mainHandler.removeCallbacks(timerRunnable)
        detachFlag = false
        recording2 = false
        previewReady2 = false; backgroundKeepAlive = false
        healthy = false; capturing = false; cameraOpened = false; builtinMode = false; lastFrameTime = 0L
        stopKeepAliveService()
        postRetryCount = 0; audioEnabled = false; softResetCount = 0
        if (wasConnected) {
            exitFullscreenMode()
            if (recording3.get()) {
                // 录制中：先停止录制，3s 后再执行 detachRunnable
                stopUsbRecording()
                // Removing before posting leaves a single pending detachRunnable, even if detach
                // repeats within 3 s.
                mainHandler.removeCallbacks(detachRunnable)
                mainHandler.postDelayed(detachRunnable, 3000L)
                showToast(1, "USB 摄像头已断开，正在保存录制…")
            } else {
                // An explicit reason is always shown. The default text is skipped when
                // hardwareWarned is set, and then no toast appears.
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
        if (binding == null) return
        val ctx = requireContext()
        val firstTag = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .getInt("tag_index", 0) != 1
        binding!!.btnTag.text = getString(if (firstTag) R.string.tag_first else R.string.tag_second)
    }

    /** 看门狗判定流冻死：逐级降低分辨率并断开，之后软复位或提示用户拔插 */
    fun onWatchdogStall(frameCount: Int, reason: String) {
        // Only the first reason is kept. Later stalls during the same recording are dropped while
        // pendingStallReason is set.
        if (recording3.get()) {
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
        // Stage ladder. A stall at stage 0 above 1280x720 goes to stage 1 (native default size). A
        // stall at stage 0 at or below 720p, or at stage 1, goes straight to stage 2 (forced 720P
        // low bandwidth). Every later stall adds one. For example, a whitelisted device started at
        // 1920x1080 reaches 1, 2, then 3, and 3 is exhausted. Started at 1280x720 it reaches 2,
        // then 3.
        if (recoveryStage == 0 && (width > 1280 || height > 720)) {
            recoveryStage = 1
            if (ctx != null) {
                // commit() writes synchronously, so the flag is stored before the reconnect below
                // runs.
                ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("usb_force_default_size", true).commit()
            }
            engine.useDefaultSize()
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：${width}x${height} 起流冻死，下次重连改用 native 默认档（已同步持久化 forceDefaultSize）")
        } else if (recoveryStage <= 1) {
            recoveryStage = 2
            // Clears the default-size flag, because stage 2 uses the fixed 720P low-bandwidth
            // settings instead.
            if (ctx != null) {
                ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("usb_force_default_size", false).commit()
            }
            engine.useLowBandwidth()
            previewWidth = 1280
            previewHeight = 720
            frameRate2 = 30
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：native 默认档 ${width}x${height} 仍冻死，强制 720P 低带宽重连")
        } else {
            recoveryStage++
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "${reason}：720P 低带宽仍冻死（第 ${recoveryStage - 2} 次，stage=${recoveryStage}）")
        }
        val whitelisted = isWhitelistedDevice(vendorId, productId)
        // Whitelisted devices always use limit 3, whatever maxStallStage is.
        val limit = if (whitelisted) 3 else maxStallStage
        // For example, with limit 3 the third step of the ladder is already exhausted, and the
        // user gets the replug or incompatible message instead of a soft reset.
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
        // handleUsbDetached clears builtInActive and sets cameraMode to NONE. builtInActive is set
        // again only after it returns. The message is shown only if the camera was active.
        handleUsbDetached(message)
        builtInActive = true
        refreshUsbDevice()
        if (exhausted) {
            if (!whitelisted) {
                Logger.d("CAM", "UsbCameraFragment.watchdog",
                    "720P 低带宽连续冻死达上限（stage=${recoveryStage}），放弃软复位，请用户物理拔插")
                return
            }
            // -1 in the log means the format query threw.
            val mjpegCount = runCatching {
                engine.getSupportedFormats().count { it.type == mjpegFormatType }
            }.getOrDefault(-1)
            // Four upper-case hex digits, zero-padded. For example, 0xAB becomes 00AB.
            val vid = "%04X".format(vendorId)
            val pid = "%04X".format(productId)
            Logger.d("CAM", "UsbCameraFragment.watchdog",
                "已知不兼容组合：brand=${Build.BRAND} model=${Build.MODEL} hardware=${Build.HARDWARE} platform=${Build.DEVICE} VID=0x${vid} PID=0x${pid} MJPEG档位数=${mjpegCount}，放弃软复位，提示「此摄像头与您的手机不兼容」")
        } else if (!softResetInProgress) {
            val ctx1 = context ?: return
            // An empty device list means the device is really gone, so a soft reset has nothing to
            // act on.
            val device: UsbDevice? = engine.getDeviceList().firstOrNull()
            if (device == null) {
                Logger.d("CAM", "UsbCameraFragment.softReset",
                    "${reason}：设备已不在列表（真物理拔出），不软复位")
                return
            }
            softResetInProgress = true
            softResetStep = 0
            ioExecutor.execute(SoftResetTask(ctx1, device, this, reason, 0))
        }
    }

    /** 结束连接中状态：隐藏加载视图并恢复设置按钮 */
    fun resetControls() {
        mainHandler.removeCallbacks(hideControlsTask)
        builtinMode = false
        binding?.loadingView?.visibility = View.GONE
        activity?.findViewById<View>(R.id.btnConfig)?.isEnabled = true
    }

    /** 恢复底部导航到首页 */
    fun restoreBottomNav() {
        val activity = activity as? MainActivity ?: return
        // The fragment is switched only while the camera tab is selected. Otherwise the current
        // page is left alone.
        if (activity.bottomNav.selectedItemId == R.id.nav_camera2) {
            val home = activity.homeFragment
            activity.showFragment(home)
            activity.bottomNav.visibility = View.VISIBLE
            home.updateStatus()
        }
    }

    /** 底部导航停在相机页时切换显示 cameraFragment */
    fun openHomeTab() {
        val activity = activity as? MainActivity ?: return
        if (activity.bottomNav.selectedItemId == R.id.nav_camera2) {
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
        val recStartMs = System.currentTimeMillis()
        recording3.set(true)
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
        val pending: ScanEvent? = synchronized(LatencyStats.pendingLock) {
            val candidate = LatencyStats.pendingScan
            // The event must match this camera's key prefix, be confirmed no later than the
            // recording start, and have been updated less than 15000 ms earlier. It is claimed and
            // cleared under pendingLock, so one scan is counted once.
            if (candidate != null && candidate.key.startsWith("$camera-", false) &&
                startedAt >= candidate.confirmMillis && startedAt - candidate.updatedMillis < 15000L) {
                LatencyStats.pendingScan = null
                candidate
            } else {
                null
            }
        }
        if (pending != null) {
            var fullMs = startedAt - pending.startMillis
            // Negative spans are clamped to 0 so they cannot lower the totals.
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
            // CAS loop: retries until the stored maximum is at least fullMs, even with concurrent
            // writers.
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
        // The indicator and the timer are mutually exclusive. In fullscreen only tvTimer shows.
        binding?.recordIndicator?.visibility = if (fullscreen) View.GONE else View.VISIBLE
        updateStatusText("00:00")
        binding?.tvTimer?.visibility = if (fullscreen) View.VISIBLE else View.GONE
        binding!!.btnRecord.text = getString(R.string.record_stop)
        setRecordButtonState(true)

        // 起录时暂停扫码，3s 后执行 resumeScanRunnable
        barcodeScanner?.isPaused = true
        Logger.d("SCAN", "UsbCameraFragment.onRecordStarted", "起录暂停扫码 3000ms ${barcodeScanner?.debugStatus()}")

        frameCountA = 0L
        frameCountB = 0L
        frameCountC = 0L
        // Removing first leaves one resume pending, so a restart within 3 s extends the pause.
        mainHandler.removeCallbacks(resumeScanRunnable)
        mainHandler.postDelayed(resumeScanRunnable, 3000L)

        val uiSyncEnd = System.currentTimeMillis()
        updateControls()
        val beepStart = System.currentTimeMillis()
        playBeep(true)

        mainHandler.post(reconnectTask)

        Logger.d("PERF", "UsbCameraFragment.onRecordStarted.分步",
            "auth=${uiSyncStart - recStartMs}ms 状态UI=${uiSyncEnd - uiSyncStart}ms syncModeUi=${beepStart - uiSyncEnd}ms beep+计时=${System.currentTimeMillis() - beepStart}ms"
        )

        // 强制最大录制时长
        val ctx = requireContext()
        val maxDurationSec = ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
            .getInt("max_video_duration_sec", 3600)
        // Multiplying by 1000L keeps the value in Long. The default 3600 s gives 3,600,000 ms.
        mainHandler.postDelayed(maxDurationRunnable, (maxDurationSec * 1000L))

        // 开启录制期间拍照时 1s 后执行
        if (ctx.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                .getBoolean("photo_during_recording", false)) {
            mainHandler.postDelayed(UsbCameraTask(this, 28), 1000)
        }
    }

}
