/*
 * Records camera frames pushed in through onFrame into a file through MediaMuxerWrapper and
 * DirectVideoEncoder, with an optional audio encoder. The encoder and muxer are created lazily by
 * whichever frame first wins the preparing flag. Each frame then gets a watermark or mirror and a
 * chroma byte swap if needed, and is fed to the encoder. stop ends the muxer, and finish, which
 * runs at most once, either deletes a recording judged too short or registers it, then posts a
 * state update. The atomic flags gate these steps across threads, and synchronized(this) guards
 * the frame timing fields.
 */
package app.media

import android.content.Context
import android.media.MediaMuxer
import android.net.Uri
import app.analytics.Analytics
import app.crash.Logger
import app.express.ExpressRepository
import app.galneto.RecordingCallback
import app.galneto.StateUpdateTask
import app.galneto.StorageCheckTask
import media.GalleryUtils
import com.serenegiant.encoder.DirectVideoEncoder
import com.serenegiant.encoder.MediaAudioEncoder
import com.serenegiant.encoder.MediaMuxerWrapper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class BuiltInFrameRecorder(val owner: RecordingCallback) {

    /**
     * Must be set before the first frame; finish reports an error and returns if it is still null.
     */
    var outputFile: File? = null
    var muxerWrapper: MediaMuxerWrapper? = null
    var encoder: DirectVideoEncoder? = null
    @JvmField
    val recording = AtomicBoolean(false)
    /**
     * Set once by the first frame and left true after success, so later frames skip preparation;
     * stop reads it to tell whether any frame arrived.
     */
    val preparing = AtomicBoolean(false)
    /**
     * One-shot guard: finish's compareAndSet lets only the first caller run.
     */
    val finishing = AtomicBoolean(false)
    /**
     * Zero means no frame has been fed yet; finish then reports 0 ms fed.
     */
    var firstFrameMillis = 0L
    var lastFrameMillis = 0L
    var frameCount = 0
    /**
     * Zero until stop runs; finish logs the stop-to-finish time only when it is set.
     */
    var stopRequestMillis = 0L

    // 录像方向，prepare 时写入 muxer
    var orientation: Int = 0
    @JvmField
    var rotationHint = 0
    var watermarkEnabled = false
    var mirror = false
    var watermarkText: String? = null

    // 音频开关：prepare 时决定是否创建音频编码器
    var audioEnabled = false

    // 编码器是否要 NV21；按 DirectVideoEncoder.needNv21Input() 决定，编码端
    // 仅做必要的 NV21→NV12 交换。
    var needNv21Input = true

    @JvmField
    val listeners = CopyOnWriteArrayList<Any>()
    val overlayRenderer = WatermarkRenderer()
    /**
     * The same listener instance is handed to both the video and audio encoders.
     */
    val encoderCallback = EncoderStateListener(this)

    // The names UsbCameraFragment.startBuiltInRecording sets the per-recording state by.
    val frameQueue get() = listeners
    /**
     * A by this::prop delegate reads and writes that backing property, so setting trackCount sets
     * rotationHint, rotationDegrees sets orientation, and so on.
     */
    var trackCount: Int by this::rotationHint
    var mirrorEnabled: Boolean by this::mirror
    var customName: String? by this::watermarkText
    var rotationDegrees: Int by this::orientation
    var startTimestamp: Long by this::firstFrameMillis
    var lastTimestamp: Long by this::lastFrameMillis
    /**
     * Both return the existing flags rather than new ones, so changing stopRequested changes the
     * preparing gate and finished changes the finish guard.
     */
    val stopRequested get() = preparing
    val finished get() = finishing

    fun onFrame(data: ByteArray, w: Int, h: Int, rotation: Int) {
        if (!recording.get()) return
        // 首帧短暂阻塞一次，创建 MediaCodec/Muxer；单次锁开销可忽略
        if (!preparing.get()) {
            // Only the compareAndSet winner prepares; a racing frame that sees preparing already
            // true falls through to the encoder check below and is dropped while encoder is still
            // null.
            if (preparing.compareAndSet(false, true)) {
                val tPrep = System.currentTimeMillis()
                try {
                    val file = outputFile ?: return
                    val m = MediaMuxerWrapper(Uri.fromFile(file))
                    // Orientation is applied before prepare and startRecording, because MediaMuxer
                    // only accepts an orientation hint before it starts.
                    if (orientation != 0) applyOrientation(m, orientation)
                    // 码率按分辨率估算，钳[1.5,8]Mbps
                    val bit = (w.toLong() * h * 193L / 100L).coerceIn(1_500_000L, 8_000_000L)
                    val enc = DirectVideoEncoder(m, w, h, bit.toInt(), encoderCallback)
                    // The audio encoder is given the muxer wrapper, and its reference is not kept
                    // here.
                    if (audioEnabled) MediaAudioEncoder(m, encoderCallback)
                    m.prepare()
                    m.startRecording()
                    // Assigned only after startRecording succeeds, so frames see a non-null
                    // encoder only once the muxer is running.
                    muxerWrapper = m
                    encoder = enc
                    // 编码器是否接受 NV21，决定喂帧前是否交换 U/V
                    needNv21Input = enc.needNv21Input()
                    Logger.d(
                        "UsbCameraFrameRecorder", "record started: ${file.name} ${w}x$h audio=$audioEnabled wm=$watermarkEnabled mirror=$mirror needNV21=$needNv21Input colorFormat=${enc.colorFormat} orient=$orientation",
                    )
                    Logger.d("PERF", "BuiltInFrameRecorder.ensurePrepared", "编码器/muxer 创建耗时=${System.currentTimeMillis() - tPrep}ms ${w}x$h audio=$audioEnabled 线程=${Thread.currentThread().name}")
                } catch (t: Throwable) {
                    Logger.w(
                        "UsbCameraFrameRecorder",
                        "prepare failed: ${t.message}",
                        t
                    )
                    // Clearing both flags stops further frames and lets a later recording prepare
                    // again.
                    preparing.set(false)
                    recording.set(false)
                    owner.reportError(t.message ?: "record prepare failed")
                    return
                }
            }
        }
        val enc = encoder ?: return
        val portrait = rotation == 90 || rotation == 270
        try {
            if (watermarkEnabled) {
                // The same portrait flag is passed for both of the renderer's orientation
                // arguments.
                overlayRenderer.applyWatermark(data, w, h, watermarkText, mirror, System.currentTimeMillis(), portrait, portrait)
            } else if (mirror) overlayRenderer.rotateFrame(data, w, h)
            // 原地 NV21→NV12 交换，避免逐帧分配 nv12 缓冲
            // 仅当编码器要 NV12 或反之（needNv21Input=false）才做；否则零成本跳过
            if (enc.wantNv12Chroma() || !needNv21Input) {
                // total equals data.size, so the loop swaps every byte pair after the Y plane. For
                // a 4x2 frame, ySize is 8 and size is 12, so pairs (8,9) and (10,11) are swapped;
                // j+1 < total skips an odd trailing byte.
                val ySize = w * h
                val total = ySize + data.size - ySize
                var j = ySize
                while (j + 1 < total) { val t = data[j]; data[j] = data[j + 1]; data[j + 1] = t; j += 2 }
            }
            enc.feedFrame(data)
            val now = System.currentTimeMillis()
            // Locks the same monitor as finish, so its duration and frame-count snapshot is
            // consistent.
            synchronized(this) {
                if (firstFrameMillis == 0L) firstFrameMillis = now
                lastFrameMillis = now
                frameCount++
            }
        } catch (t: Throwable) {
            // A failed feed is only logged; recording stays on and the next frame is tried.
            Logger.w("UsbCameraFrameRecorder", "feed failed w=$w h=$h rot=$rotation", t)
        }
    }

    fun stop() {
        // The check and the clear are two steps rather than one compareAndSet.
        if (!recording.get()) return
        recording.set(false)
        stopRequestMillis = System.currentTimeMillis()
        // No frame ever won preparation, so there is no muxer to stop and the file is finalized
        // directly.
        if (!preparing.get()) {
            Logger.d(
                "UsbCameraFrameRecorder",
                "stop before prepare, finalize without stopRecording"
            )
            finish()
            return
        }
        val m = muxerWrapper
        // Preparation has started but no muxer was assigned yet, so finish runs without
        // stopRecording.
        if (m == null) {
            finish()
            return
        }
        try {
            val t0 = System.currentTimeMillis()
            // After a successful stopRecording this method does not call finish itself.
            m.stopRecording()
            Logger.d("PERF", "BuiltInFrameRecorder.stop", "stopRecording 返回耗时=${System.currentTimeMillis() - t0}ms 线程=${Thread.currentThread().name}")
        } catch (t: Throwable) {
            Logger.w("UsbCameraFrameRecorder", "stopRecording failed: ${t.message}", t)
            finish()
        }
    }

    fun finish() {
        if (!finishing.compareAndSet(false, true)) return
        val file = outputFile
        var fedMs = 0L
        var fedFrames = 0
        synchronized(this) {
            // Span from first to last fed frame: first 1000 and last 3500 give 2500 ms.
            fedMs = if (firstFrameMillis == 0L) 0L else lastFrameMillis - firstFrameMillis
            fedFrames = frameCount
        }
        recording.set(false)
        // Clearing the references makes any late onFrame call return at its encoder check.
        muxerWrapper = null
        encoder = null
        Logger.d(
            "UsbCameraFrameRecorder",
            "finish normal=true file=${file?.name} fed=${fedMs}ms frames=$fedFrames",
        )
        // 发 EOS→收尾完成耗时
        if (stopRequestMillis != 0L) {
            val tailMs = System.currentTimeMillis() - stopRequestMillis
            Logger.d("PERF", "BuiltInFrameRecorder.finish", "发EOS→收尾完成=${tailMs}ms fed=${fedMs}ms frames=$fedFrames 线程=${Thread.currentThread().name}")
        }
        if (file == null) {
            owner.reportError("record finalize failed")
            return
        }
        val fed = fedMs
        val frames = fedFrames
        // 只归零本相机自己的录制槽位，避免误伤另一在录路
        val fr = owner.fragment
        // Identity comparison: the fragment's slot is cleared only when it still holds this
        // owner's recording.
        val isBuiltIn = fr.builtInRecording === owner.recordingSlot[0]
        if (isBuiltIn) {
            fr.builtInRecording = null
        }
        val startMillis = owner.startMillis
        // Integer division truncates, so 1999 ms counts as 1 s and is discarded as too short.
        val elapsedSec = ((System.currentTimeMillis() - startMillis) / 1000).toInt()
        // 防误触：丢弃过短录制——真实时长<2秒，或喂帧<1.5秒，或帧数<20，或文件过小
        val tooShort = elapsedSec < 2 || fed < 1500 || frames < 20 ||
            !file.exists() || file.length() < 10_000
        if (tooShort) {
            Analytics.track("file" to file.name, "elapsed" to elapsedSec, "fedMs" to fed, "frames" to frames, "size" to file.length())
            Logger.d(
                "UsbCameraFrameRecorder",
                "帧喂直录太短，丢弃 file=${file.name} elapsed=${elapsedSec}s fed=${fed}ms frames=$frames size=${file.length()}",
            )
            runCatching { file.delete() }
            // State 3 marks a discarded recording and state 4 a saved one; both are posted to the
            // main handler.
            fr.mainHandler.post(StateUpdateTask(isBuiltIn, fr, 3))
            return
        }
        val context = owner.context
        val order = owner.order
        // 打标跟随设置开关，关闭时不打标
        val main = context.applicationContext.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).getBoolean("tag_switch_enabled", true)
        // With tagging turned off the index is forced to 0; both reads use the same preferences
        // file, since mode 0 is MODE_PRIVATE.
        val activeTagIndex = if (!main) 0 else context.getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0)
        // Failures in scanning and in inserting the record are swallowed, so the state update
        // still gets posted.
        runCatching { GalleryUtils.scanFile(file, context) }
        // 写入录像记录，时长取 elapsedSec
        runCatching { ExpressRepository.insertRecordDefaultCategory(context, file.absolutePath, order, "内置相机", true, elapsedSec, activeTagIndex) }
        // A null order is tracked as an empty string.
        Analytics.track("file" to file.name, "order" to (order ?: ""))
        Logger.d(
            "UsbCameraFrameRecorder",
            "帧喂直录完成 file=${file.name} fed=${fed}ms frames=${frames} size=${file.length()} order=$order"
        )
        // 录完在后台线程检查存储占用
        fr.backgroundExecutor.execute(StorageCheckTask(fr, context, 0))
        fr.mainHandler.post(StateUpdateTask(isBuiltIn, fr, 4))
    }

    companion object {
        // 通过反射取出 MediaMuxerWrapper 内部的 MediaMuxer 并设置方向提示；失败只记录日志
        @JvmStatic
        fun applyOrientation(m: MediaMuxerWrapper, degrees: Int) {
            try {
                // Depends on the wrapper keeping its MediaMuxer in a private field named
                // mMediaMuxer; if it doesn't, the lookup throws and only a warning is logged.
                val f = MediaMuxerWrapper::class.java.getDeclaredField("mMediaMuxer")
                f.isAccessible = true
                val mux = f.get(m) as MediaMuxer
                mux.setOrientationHint(degrees)
                Logger.d("UsbCameraFrameRecorder", "setOrientationHint=$degrees")
            } catch (t: Throwable) {
                Logger.w("UsbCameraFrameRecorder", "setOrientationHint failed: ${t.message}")
            }
        }
    }
}
