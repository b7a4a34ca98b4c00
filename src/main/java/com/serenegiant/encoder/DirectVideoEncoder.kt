/*
 * Runs an H.264 encoder on its own thread. Callers hand in tightly packed YUV frames, which are
 * copied into pooled byte arrays, given a quantised timestamp and placed in a bounded deque. The
 * encode thread moves them into MediaCodec input buffers, re-laying rows out when the codec
 * reports a wider stride or taller slice, and writes output samples to the muxer through
 * MuxerBridge. startRecording resets state, configures the codec (falling back across bitrate
 * modes) and starts the thread. stopRecording only raises a flag, after which the thread queues
 * end-of-stream, drains output within a time limit and releases codec and muxer.
 */
package com.serenegiant.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import app.crash.Logger
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque

/**
 * 自备 MediaCodec 实例的 H.264 编码器：调用方经 [feedFrame] 喂紧密排布的 NV21 帧，
 * 编码线程把帧写进编码器、排干输出并经 [MuxerBridge] 写入 muxer。
 *
 * - 帧队列容量 [QUEUE_LIMIT]，满了丢弃新来的帧。
 * - 对外仍是基类的 `startRecording()`/`stopRecording()`。
 */
class DirectVideoEncoder(
    mux: MediaMuxerWrapper,
    private val vw: Int,
    private val vh: Int,
    private val targetBitrate: Int,
    listener: MediaEncoder.MediaEncoderListener,
) : MediaVideoBufferEncoder(
    mux,
    vw,
    vh,
    listener,
) {

    /**
     * Bounded at QUEUE_LIMIT. The feed side appends at the tail and the encode thread takes from
     * the head. When no input buffer is free, the encode thread pushes the frame back to the head,
     * so frame order is kept.
     */
    private val queue = LinkedBlockingDeque<Frame>(QUEUE_LIMIT)

    /** 采集侧 [feedFrame] 借、编码线程归还的帧缓冲复用池。 */
    private val pool = java.util.concurrent.ConcurrentLinkedQueue<ByteArray>()

    /** EOS 哨兵帧，data = null。 */
    private val eosFrame = Frame(null, 0)

    /**
     * Reused on every dequeueOutputBuffer call; only the encode thread touches it.
     */
    private val outInfo = MediaCodec.BufferInfo()

    /**
     * Counts samples actually handed to the muxer; reset in startRecording and reported in the
     * finish and error logs.
     */
    private var samplesWritten: Int = 0

    /**
     * Written by stopRecording on the caller's thread and read by enqueue and by the encode
     * thread, hence volatile.
     */
    @Volatile private var eosRequested = false
    /**
     * Wall-clock time of the first stopRecording call; zero means no stop yet. encodeLoop stops
     * draining once EOS_DRAIN_TIMEOUT_MS has passed since this time.
     */
    @Volatile private var eosRequestedAtMs = 0L

    /** 上次写进编码器的 input PTS（us），EOS 帧沿用它再加一格 [PTS_GRID_US]。 */
    private var lastInputPts: Long = 0L

    /** 上次写入 muxer 的视频 PTS（us），用于收尾日志。 */
    private var lastSamplePtsUs: Long = 0L

    /**
     * Reused target for row re-layout, replaced only when a larger layout is needed.
     */
    private var layoutScratch: ByteArray? = null
    /**
     * Limits the re-layout log to once per recording; cleared in startRecording.
     */
    private var layoutRewriteLogged: Boolean = false

    /** 上一帧按 [PTS_GRID_US] 量化后的 PTS（us）。 */
    private var lastGridPts: Long = Long.MIN_VALUE / 2

    /** 编码器协商的输入 stride/slice-height，[prepareCodec] 成功后从 inputFormat 取得，-1 表示尚未协商。 */
    private var negotiatedStride: Int = -1
    /**
     * Both values may be replaced by refreshNegotiatedLayout when the first input buffer is
     * obtained.
     */
    private var negotiatedSliceHeight: Int = -1

    /** 编码器实际的输入 color-format，-1 表示尚未配置。 */
    private var realColorFormat: Int = -1

    /**
     * Reads -1 until prepareCodec has started a codec.
     */
    val colorFormat: Int
        get() = realColorFormat

    /**
     * True for any format other than YUV420SemiPlanar, including the -1 seen before configuration.
     */
    fun needNv21Input(): Boolean = realColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar

    private fun buildFormat(colorFormat: Int, bitrateMode: Int?): MediaFormat {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, vw, vh)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
        format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        if (bitrateMode != null) format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode)
        return format
    }

    /**
     * Frame rate is fixed at 25. When bitrateMode is null, KEY_BITRATE_MODE is not set and the
     * codec chooses.
     */
    private fun buildFormatEx(colorFormat: Int, bitrateMode: Int?, bitrate: Int, iFrameInterval: Int): MediaFormat {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, vw, vh)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval)
        if (bitrateMode != null) format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode)
        return format
    }

    /**
     * Runs on the thread started by startRecording until output EOS, the drain timeout or an
     * exception, and every exit path ends in releaseEncoder. Each pass offers at most one input
     * frame, then takes at most one output buffer, each wait bounded by TIMEOUT_US.
     */
    private fun encodeLoop() {
        val muxer = mWeakMuxer.get()
        val codec = mMediaCodec
        // With no muxer or no codec there is nothing to encode, so resources are released and
        // onStopped fires at once.
        if (muxer == null || codec == null) {
            releaseEncoder(); return
        }
        val info = outInfo
        // configured makes refreshNegotiatedLayout run once, at the first successful input
        // dequeue. eosQueued keeps the sentinel from being sent twice.
        var configured = false
        var writtenEos = false
        var eosQueued = false
        while (!writtenEos) {
            try {
                // This check runs first on every pass, so a codec that never emits output EOS
                // still lets the loop end about two seconds after stopRecording.
                if (eosRequested && eosRequestedAtMs > 0L && System.currentTimeMillis() - eosRequestedAtMs >= EOS_DRAIN_TIMEOUT_MS) {
                    Logger.d("ENC", "DirectVideoEncoder.encodeLoop", "EOS 收尾超时 ${EOS_DRAIN_TIMEOUT_MS}ms，强制停止编码并写 moov samples=$samplesWritten lastPtsUs=$lastSamplePtsUs queue=${queue.size}")
                    break
                }

                // 1. 写帧到编码器 input
                val frame = queue.pollFirst() ?: (if (eosRequested && !eosQueued) eosFrame else null)
                // Queued frames are always taken before the sentinel, so frames accepted before
                // stop still reach the codec. The sentinel is used only once the deque is empty.
                if (frame != null) {
                    val idx = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (idx >= 0) {
                        // Re-reads stride and slice height once, before the first frame is
                        // written, so writeFrameWithLayout uses the layout current at that point.
                        if (!configured) { refreshNegotiatedLayout(codec); configured = true }
                        // EOS 哨兵：用 lastInputPts+一格 写空 buffer + BUFFER_FLAG_END_OF_STREAM。
                        if (frame === eosFrame) {
                            // Example: a last frame at 99,999 us gives an EOS timestamp of 133,332
                            // us, so timestamps keep increasing.
                            val eosPts = lastInputPts + PTS_GRID_US
                            eosQueued = true
                            codec.queueInputBuffer(idx, 0, 0, eosPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            Logger.d("input EOS")
                        } else {
                            val inBuf = codec.getInputBuffer(idx)!!
                            inBuf.clear()
                            val data = frame.data!!
                            // Returns either the tight size or the padded layout size, and that
                            // value is what queueInputBuffer receives.
                            val size = writeFrameWithLayout(data, inBuf)
                            codec.queueInputBuffer(idx, 0, size, frame.ptsUs, 0)
                            lastInputPts = frame.ptsUs
                            // The array goes back to the pool only after its bytes were copied
                            // into the codec buffer.
                            pool.offer(data)
                        }
                    } else {
                        // No input buffer arrived within TIMEOUT_US. A real frame returns to the
                        // head to be retried on the next pass. The sentinel needs no requeue
                        // because it is chosen again while eosQueued is false.
                        if (frame !== eosFrame) { queue.offerFirst(frame) }
                    }
                }

                // 2. 排干编码器 output
                val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> { /* 无输出 */ }
                    // The output format becomes known only at this event, so the track is added
                    // and the muxer start is requested here. MuxerBridge.start may report that the
                    // muxer has not started yet.
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        mTrackIndex = MuxerBridge.addTrack(muxer, codec.outputFormat)
                        mMuxerStarted = true
                        val muxStarted = MuxerBridge.start(muxer)
                        Logger.d("addTrack=$mTrackIndex muxerStartedNow=$muxStarted")
                    }
                    // Other negative codes carry no data and are skipped.
                    outIdx < 0 -> { /* 忽略 */ }
                    else -> {
                        // The EOS buffer's payload is not written; writtenEos ends the loop after
                        // the buffer is released. A data buffer is written only while both the
                        // local flag and the muxer report started; otherwise it is dropped.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.d("output EOS"); writtenEos = true
                        } else if (mMuxerStarted && MuxerBridge.isStarted(muxer)) {
                            val outBuf = codec.getOutputBuffer(outIdx)!!
                            MuxerBridge.writeSampleData(muxer, mTrackIndex, outBuf, info)
                            samplesWritten++
                            lastSamplePtsUs = info.presentationTimeUs
                        }
                        // Every non-negative index is released, whether or not it was written,
                        // which returns the buffer to the codec.
                        codec.releaseOutputBuffer(outIdx, false)
                    }
                }
            } catch (e: Throwable) {
                // Any failure ends the thread. The log lists up to six stack frames, and
                // releaseEncoder runs in finally even if logging throws.
                try {
                    Logger.d("ENC", "DirectVideoEncoder.encodeLoop",
                        "编码线程异常：${e.javaClass.simpleName}: ${Logger.describe(e)} samples=$samplesWritten lastPtsUs=$lastSamplePtsUs at ${e.stackTrace.take(6).joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }}")
                } finally {
                    releaseEncoder()
                }
                return
            }
        }
        // Reached after output EOS or after the drain timeout.
        releaseEncoder()
    }

    /**
     * 把一帧放进编码线程队列，队列满了丢弃这一帧并归还缓冲。
     *
     * 仅在 `mIsCapturing && !eosRequested` 时入队，否则直接把缓冲归还到池。
     */
    private fun enqueue(frame: Frame, size: Int) {
        // After stop, or once releaseEncoder has cleared mIsCapturing, frames are refused, so
        // nothing is queued behind the EOS sentinel.
        if (mIsCapturing && !eosRequested) {
            // offerLast fails without blocking when QUEUE_LIMIT frames are waiting, so the newest
            // frame is the one dropped.
            if (!queue.offerLast(frame)) {
                pool.offer(frame.data)
                Logger.d("frame queue full, drop frame (${size}B)")
            }
        } else {
            pool.offer(frame.data)
        }
    }

    /**
     * 把起录以来的时间按 [PTS_GRID_US] 网格量化，并保证单调递增。
     */
    private fun nextGridPts(): Long {
        // Example: 100,000 us since start gives 100000 / 33333 = 3 cells, so 99,999 us. A second
        // call within the same cell would also yield 99,999, which the next line raises to
        // 133,332.
        var pts = (System.nanoTime() - mStartTime) / 1000L / PTS_GRID_US * PTS_GRID_US
        // Forces strictly increasing values. Rapid calls push timestamps ahead of real time by one
        // cell each.
        if (pts <= lastGridPts) pts = lastGridPts + PTS_GRID_US
        lastGridPts = pts
        return pts
    }

    /**
     * 从池里借缓冲：过短的丢掉继续取，池空时新建。
     */
    private fun obtainBuf(size: Int): ByteArray {
        // Pool empty: allocate exactly size bytes.
        val buf = pool.poll() ?: return ByteArray(size)
        if (buf.size >= size) return buf
        // Arrays shorter than size are dropped from the pool rather than returned, and the next
        // one is tried. The recursion ends at the first array that fits or at an empty pool.
        return obtainBuf(size)
    }

    /**
     * 选编码器并依次尝试各 bitrate mode 配置启动；成功后记录实际的 color-format 与行布局，
     * 全部失败时抛 [IllegalStateException]。
     *
     * 三个 mode：2 = CBR、1 = VBR、null = 不设 mode；像素数达到 8M 时只试不设 mode。
     */
    private fun prepareCodec() {
        // Clears the previous recording's track, so the encode loop waits for a fresh
        // output-format event before writing.
        mTrackIndex = -1
        mMuxerStarted = false

        // Example: 3840x2160 is 8,294,400 pixels and takes the large-frame path; 1920x1080
        // (2,073,600 pixels) does not.
        val is4K = vw.toLong() * vh.toLong() >= 8_000_000L

        // Large frames use the first listed AVC encoder. Other sizes prefer the name-filtered one
        // and fall back to the first listed.
        val info: MediaCodecInfo = try {
            if (is4K) findFirstEncoder(MIME_TYPE)
            else findHardwareEncoder(MIME_TYPE) ?: findFirstEncoder(MIME_TYPE)
        } catch (e: Throwable) {
            throw IllegalStateException("no encoder for $MIME_TYPE: ${e.message}")
        } ?: throw IllegalStateException("no encoder for $MIME_TYPE")

        // A color format already held in mColorFormat is kept; otherwise one is picked from the
        // codec's capabilities.
        if (mColorFormat <= 0) {
            mColorFormat = pickColorFormatStatic(info, MIME_TYPE)
        }
        val defaultFmt = mColorFormat

        val modes: List<Pair<Int?, String>> = if (is4K) listOf(Pair(null, "smart-4k"))
                    else listOf(Pair(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, "cbr"), Pair(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, "vbr"), Pair(null, "none"))
        // Example: 3840x2160 gives 8,294,400 * 625 / 100 = 51,840,000 bps. The product
        // 5,184,000,000 needs Long math before the final toInt.
        val bitrate = if (is4K) (vw.toLong() * vh * 625L / 100L).toInt() else targetBitrate
        val iFrameItv = if (is4K) 10 else 2

        var lastErr: Throwable? = null
        // Each mode gets a fresh codec instance. The first one that both configures and starts
        // wins, and the method returns.
        for ((bm, modeLabel) in modes) {
            var codec: MediaCodec? = null
            // Tells the failure log whether configure or start threw.
            var stage = "configure"
            try {
                codec = MediaCodec.createByCodecName(info.name)
                val fmt = buildFormatEx(defaultFmt, bm, bitrate, iFrameItv)
                codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                stage = "start"
                codec.start()

                // 从真实 inputFormat 取行 layout，写帧时按它重排。
                val inputFmt = codec.inputFormat
                // The codec may report a color format or layout that differs from the request.
                // Missing keys fall back to the requested format and to the tight vw by vh layout.
                realColorFormat = if (inputFmt.containsKey(MediaFormat.KEY_COLOR_FORMAT)) inputFmt.getInteger(MediaFormat.KEY_COLOR_FORMAT) else defaultFmt
                val negotiatedStride = if (inputFmt.containsKey(MediaFormat.KEY_STRIDE)) inputFmt.getInteger(MediaFormat.KEY_STRIDE) else vw
                val negotiatedSliceHeight = if (inputFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) inputFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else vh
                this.negotiatedStride = negotiatedStride
                this.negotiatedSliceHeight = negotiatedSliceHeight

                // Assigned only after configure and start have both succeeded.
                mMediaCodec = codec
                mColorFormat = realColorFormat
                Logger.d("prepare ok mode=$modeLabel bitrate=$bitrate colorFormat=$mColorFormat stride=$negotiatedStride sliceH=$negotiatedSliceHeight codec=${info.name} size=${vw}x$vh")
                // 机型兼容性采样：把板卡/品牌/硬编 stride+layout 一次性打到 ENC 日志。
                val socPlatform = sysProp("ro.board.platform")
                val socModel = sysProp("ro.soc.model")
                // In this method the result only labels the compatibility log line below.
                val useNv12Chroma = wantNv12Chroma(socPlatform)
                Logger.d("ENC", "DirectVideoEncoder.prepareCodec",
                    "model=${Build.BRAND}/${Build.MODEL} hw=${Build.HARDWARE} platform=$socPlatform " +
                        "soc=$socModel android=${Build.VERSION.SDK_INT} " +
                        "codec=${info.name} size=${vw}x$vh colorFmt=$realColorFormat " +
                        "stride=$negotiatedStride sliceH=$negotiatedSliceHeight " +
                        "tightSize=${vw * vh * 3 / 2} layoutMismatch=${negotiatedStride != vw || negotiatedSliceHeight != vh} " +
                        "chromaWant=${if (useNv12Chroma) "NV12-swap" else "NV21-direct"}")
                // A throwing listener cannot undo a successful start.
                try { mListener.onPrepared(this) } catch (_: Throwable) {}
                return   // 成功，结束
            } catch (e: Throwable) {
                lastErr = e
                val cause = e.cause
                Logger.d("ENC", "DirectVideoEncoder.configureFailed", "stage=$stage mode=$modeLabel colorFmt=$defaultFmt codec=${info.name} size=${vw}x$vh bitrate=$bitrate exc=${e.javaClass.simpleName}: ${e.message} cause=${cause?.javaClass?.simpleName ?: "-"}:${cause?.message ?: "-"}")
                // Releases the failed attempt's instance before the next mode is tried.
                try { codec?.release() } catch (_: Throwable) {}
            }
        }
        // Reached only when every mode failed; carries the last error's message.
        throw IllegalStateException("UNSUPPORTED_RESOLUTION: all bitrate modes failed: ${lastErr?.message}")
    }

    /**
     * 拿到第一个 input buffer 后重新读取 KEY_STRIDE/KEY_SLICE_HEIGHT，有变化时更新并打 ENC 日志。
     */
    private fun refreshNegotiatedLayout(codec: MediaCodec) {
        // Any error while reading the format is swallowed, and the earlier values stay in force.
        try {
            val inf = codec.inputFormat
            // A missing key keeps the current value instead of resetting it to the frame size.
            val st = if (inf.containsKey(MediaFormat.KEY_STRIDE)) inf.getInteger(MediaFormat.KEY_STRIDE) else negotiatedStride
            val sh = if (inf.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) inf.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else negotiatedSliceHeight
            if (st != negotiatedStride || sh != negotiatedSliceHeight) {
                negotiatedStride = st; negotiatedSliceHeight = sh
                Logger.d("ENC", "DirectVideoEncoder.refreshNegotiatedLayout",
                    "dequeue 后布局更新 stride=$st sliceH=$sh layoutMismatch=${st != vw || sh != vh}")
            }
        } catch (_: Throwable) { }
    }

    /**
     * Runs once per loop exit on the encode thread. Clearing mIsCapturing first makes enqueue
     * return buffers to the pool and lets startRecording run again.
     */
    private fun releaseEncoder() {
        mIsCapturing = false
        try {
            // Errors while stopping the codec are ignored, so muxer shutdown and onStopped still
            // happen.
            mMediaCodec?.stop()
            mMediaCodec?.release()
        } catch (_: Throwable) {
        }
        mMediaCodec = null
        val muxer = mWeakMuxer.get()
        // The path is read before the muxer stops and is used only for the finish log.
        val outPath = muxer?.outputUri?.path
        var stopErr: Throwable? = null
        // The muxer is stopped only if this encoder marked it started at the output-format event.
        if (mMuxerStarted && muxer != null) {
            try {
                MuxerBridge.stop(muxer)
            } catch (e: Throwable) {
                stopErr = e
            }
            mMuxerStarted = false
        }
        // Frames still queued after a timeout or an error are discarded here, and their arrays are
        // not returned to the pool.
        queue.clear()   // 丢弃队列里剩余的帧
        if (outPath != null) {
            val f = File(outPath)
            val info = "file=${f.name} size=${f.length()} samples=$samplesWritten lastPtsUs=$lastSamplePtsUs stopExc=${stopErr?.let { Logger.describe(it) } ?: "none"}"
            // If the muxer still reports started, another track keeps it open and the file is not
            // final, so moov is not checked.
            if (muxer != null && muxer.isStarted) {
                Logger.d("ENC", "DirectVideoEncoder.releaseEncoder", "视频轨已停止，等待音频轨收尾 $info")
            } else if (hasMoov(f)) {
                Logger.d("ENC", "DirectVideoEncoder.releaseEncoder", "MP4 收尾完成 moov=true $info")
            } else {
                Logger.d("ENC", "DirectVideoEncoder.releaseEncoder", "MP4 收尾异常：moov 缺失（大小正常但无法播放） moov=false $info")
            }
        }
        try {
            // Listener errors are ignored; this is the last step.
            mListener.onStopped(this)
        } catch (_: Throwable) {
        }
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties. Blank values and any
     * failure both yield "-".
     */
    private fun sysProp(key: String): String {
        return try {
            val cls = Class.forName("android.os.SystemProperties")
            val getter = cls.getMethod("get", String::class.java)
            (getter.invoke(null, key) as? String)?.takeIf { it.isNotBlank() } ?: "-"
        } catch (_: Throwable) {
            "-"
        }
    }

    /**
     * 高通平台（不在 [LEGACY_NV21_QTI_PLATFORMS] 里）需要 NV12 色度交换。
     */
    fun wantNv12Chroma(platform: String = sysProp("ro.board.platform")): Boolean {
        // Example: hardware containing "qcom" with platform "-" (property unreadable) returns
        // true, because "-" is not in the set.
        val hw: String? = Build.HARDWARE
        return hw != null && hw.contains("qcom", ignoreCase = true) && !LEGACY_NV21_QTI_PLATFORMS.contains(platform)
    }

    /**
     * 按编码器协商的 stride/slice-height 把紧密排布的 NV21 帧写入 [dst]，返回写入字节数。
     *
     * - 布局与 [vw]×[vh] 一致，或协商值小于帧尺寸：直接写原数据。
     * - 布局不一致：Y 面、UV 面逐行 [System.arraycopy] 到 layoutScratch，UV 区先填 128 的中性值，再整体写入。
     * - inputBuffer 容量不足以放下协商布局：回退直接写原数据。
     *
     * 第一次重排时打 ENC 日志。
     */
    private fun writeFrameWithLayout(nv21: ByteArray, dst: ByteBuffer): Int {
        val st = negotiatedStride
        val sHt = negotiatedSliceHeight
        // A tight copy is used in three cases: an exact match, or either negotiated dimension
        // smaller than the frame, where no padding can be added. The whole array length is
        // written.
        if (st < vw || sHt < vh || (st == vw && sHt == vh)) {
            dst.put(nv21, 0, nv21.size); return nv21.size
        }
        // 协商布局大小：st*sliceH 的 Y 面 + st*(sliceH/2) 的 UV 面。
        val needed = st * sHt + (sHt / 2) * st
        // Example: 1280x720 with stride 1280 and slice height 736 needs 1280*736 + 368*1280 =
        // 1,413,120 bytes, against 1,382,400 tight. A smaller buffer gets the tight bytes, and
        // this is logged on every such frame.
        if (dst.capacity() < needed) {
            Logger.d("ENC", "DirectVideoEncoder.writeFrameWithLayout", "input capacity ${dst.capacity()} < layout $needed，回退紧密（可能绿屏）")
            dst.put(nv21, 0, nv21.size); return nv21.size
        }
        // The scratch array is replaced only when it is too small. Y padding rows therefore keep
        // whatever earlier frames left there; only the chroma area is cleared.
        val sb = layoutScratch?.takeIf { it.size >= needed } ?: ByteArray(needed).also { layoutScratch = it }
        // Y 面：按行 copy。
        run {
            var s = 0; var d = 0
            // Each Y row of vw bytes lands at the start of an st-byte row; the bytes between vw
            // and st are not written.
            for (r in 0 until vh) { System.arraycopy(nv21, s, sb, d, vw); s += vw; d += st }
        }
        // Fills from the chroma start to the end with byte 0x80 (-128 as a signed byte), so chroma
        // padding becomes neutral.
        Arrays.fill(sb, st * sHt, needed, (-128).toByte())
        // UV 面：交错存放，每行 copy vw 字节。
        run {
            // Chroma starts after vw*vh Y bytes in the source and after st*sHt bytes in the
            // destination. It is copied as vh/2 interleaved rows of vw bytes each, in the byte
            // order received.
            var s = vw * vh; var d = st * sHt
            for (r in 0 until vh / 2) { System.arraycopy(nv21, s, sb, d, vw); s += vw; d += st }
        }
        if (!layoutRewriteLogged) {
            layoutRewriteLogged = true
            Logger.d("ENC", "DirectVideoEncoder.writeFrameWithLayout", "检测到布局不一致，已按 stride=$st sliceH=$sHt 重排（紧密 ${vw}x$vh）")
        }
        // Writes the whole padded layout, and that length is passed to queueInputBuffer.
        dst.put(sb, 0, needed)
        return needed
    }

    /**
     * 按 [PTS_GRID_US] 网格生成 PTS 并入队一帧 NV21。
     */
    fun feedFrame(nv21: ByteArray) {
        // The timestamp is computed on the caller's thread; only feedFrame calls and
        // startRecording touch lastGridPts.
        feedFrame(nv21, nextGridPts())
    }

    fun feedFrame(data: ByteBuffer) {
        feedFrame(data, nextGridPts())
    }

    /**
     * The caller's array is copied, so it can be reused as soon as this returns.
     */
    fun feedFrame(nv21: ByteArray, ptsUs: Long) {
        val buf = obtainBuf(nv21.size)
        System.arraycopy(nv21, 0, buf, 0, nv21.size)
        enqueue(Frame(buf, ptsUs), nv21.size)
    }

    /**
     * Consumes data from its position to its limit and advances the position.
     */
    fun feedFrame(data: ByteBuffer, ptsUs: Long) {
        val remaining = data.remaining()
        val buf = obtainBuf(remaining)
        data.get(buf, 0, remaining)
        enqueue(Frame(buf, ptsUs), remaining)
    }

    /**
     * Ignored while a recording is active. State is reset before prepareCodec, which throws
     * IllegalStateException before the thread starts when no encoder or mode works.
     */
    override fun startRecording() {
        if (mIsCapturing) return
        mIsCapturing = true
        mIsPaused = false
        mStartTime = System.nanoTime()
        eosRequested = false
        eosRequestedAtMs = 0L
        // Lies far below any real timestamp, so the first quantised value is kept as computed.
        lastGridPts = Long.MIN_VALUE / 2
        lastInputPts = 0L
        samplesWritten = 0
        lastSamplePtsUs = 0L
        layoutRewriteLogged = false
        // Clears the deque but not the pool, so arrays from earlier recordings can be reused.
        queue.clear()
        prepareCodec()
        val thread = Thread({ encodeLoop() }, TAG)
        // Non-daemon, so the JVM does not exit while the encoder is still finishing the file.
        thread.isDaemon = false
        thread.start()
    }

    /**
     * Only raises the flag; the encode thread sends EOS and finishes. The first call's time is
     * kept, so repeated calls do not extend the drain timeout.
     */
    override fun stopRecording() {
        if (!eosRequested) {
            eosRequestedAtMs = System.currentTimeMillis()
        }
        eosRequested = true
    }

    /**
     * Empty: the codec is created in startRecording through prepareCodec.
     */
    override fun prepare() {}

    /**
     * data is null only for the EOS sentinel; ptsUs is in microseconds.
     */
    class Frame(val data: ByteArray?, val ptsUs: Long)

    companion object Companion_2 {
        private const val TAG = "DirectVideoEncoder"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC

        /** 输入帧 PTS 量化网格（us）。 */
        private const val PTS_GRID_US = 33_333L   // 1_000_000 / 30
        /**
         * Up to five frames wait; enqueue drops newer ones beyond that.
         */
        private const val QUEUE_LIMIT = 5
        /**
         * Waits 10 ms on each input and output dequeue.
         */
        private const val TIMEOUT_US = 10_000L
        /**
         * Measured from the first stopRecording call.
         */
        private const val EOS_DRAIN_TIMEOUT_MS = 2_000L

    /** 这些高通平台不做 NV12 色度交换。 */
    private val LEGACY_NV21_QTI_PLATFORMS = setOf("kona", "lito", "atoll", "msmnile",
        "sdm845", "msm8998", "sm6150", "trinket", "msm8953", "msm8996")

        /** [probeSupported] 的结果缓存，key 为 宽 x 高 x 码率。 */
        private val probeCache = ConcurrentHashMap<String, Boolean>()

        /**
         * Returns the first encoder in MediaCodecList order that lists the MIME type, compared
         * case-insensitively, or null if there is none.
         */
        private fun findFirstEncoder(mime: String): MediaCodecInfo? {
            val n = MediaCodecList.getCodecCount()
            for (i in 0 until n) {
                val ci = MediaCodecList.getCodecInfoAt(i)
                if (!ci.isEncoder) continue
                for (t in ci.supportedTypes) if (t.equals(mime, ignoreCase = true)) return ci
            }
            return null
        }

        /**
         * 优先返回名字不含 android/google/soft 的编码器，没有则返回第一个匹配的软件编码器。
         */
        private fun findHardwareEncoder(mime: String): MediaCodecInfo? {
            val n = MediaCodecList.getCodecCount()
            var firstCompetitor: MediaCodecInfo? = null
            for (i in 0 until n) {
                val ci = MediaCodecList.getCodecInfoAt(i)
                if (!ci.isEncoder) continue
                for (t in ci.supportedTypes) {
                    if (!t.equals(mime, ignoreCase = true)) continue
                    val name = ci.name
                    // Any of the three words, matched case-insensitively, makes the codec only a
                    // fallback candidate.
                    if (!name.contains("android", ignoreCase = true) &&
                        !name.contains("google", ignoreCase = true) &&
                        !name.contains("soft", ignoreCase = true)) {
                        return ci
                    }
                    if (firstCompetitor == null) firstCompetitor = ci
                    // Stops scanning this codec's types once the MIME type has matched.
                    break
                }
            }
            return firstCompetitor
        }

        /**
         * 按 YUV420SemiPlanar、YUV420Planar、YUV411Planar、YUV420Flexible 的顺序挑编码器支持的 color-format，都没有则取列表第一个。
         */
        private fun pickColorFormatStatic(info: MediaCodecInfo, mime: String): Int {
            // If capabilities cannot be read, the TI packed semi-planar constant is returned
            // without checking.
            val caps = try {
                info.getCapabilitiesForType(mime)
            } catch (_: Throwable) {
                return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
            }
            val fmts = caps.colorFormats
            for (pick in intArrayOf(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            )) if (fmts.any { it == pick }) return pick
            // An empty list yields the same TI constant.
            return fmts.getOrElse(0) { MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar }
        }

        /**
         * 试配置并启动一次编码器，判断该尺寸能否编码：
         *   1. 像素数达到 8M → 不设 bitrate-mode，码率按像素数算
         *   2. 否则依次试 CBR、VBR、不设 mode
         *   3. 全部失败 → false
         * 结果按参数缓存。
         */
        @JvmStatic
        fun probeSupported(widthH: Int, heightW: Int, bitRate: Int): Boolean {
            // Example key: "1920 x 1080 x 4000000". widthH is used as the format's width and
            // heightW as its height.
            val key = "$widthH x $heightW x $bitRate"
            // Both true and false results are cached. Two threads that miss the cache together
            // each run a probe.
            probeCache[key]?.let { return it }
            val pixels = widthH.toLong() * heightW.toLong()
            val isHuge = pixels >= 8_000_000L
            // Returns false without caching when no AVC encoder is listed.
            val info = (if (isHuge) null else findHardwareEncoder(MIME_TYPE)) ?: findFirstEncoder(MIME_TYPE) ?: run {
                return false
            }
            val cfmt = pickColorFormatStatic(info, MIME_TYPE)
            val mods: List<Int?> = if (isHuge) listOf(null) else listOf(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, null)
            // Same sizing rule as prepareCodec: Long math, then toInt.
            val bitrate = if (isHuge) (pixels * 625L / 100L).toInt() else bitRate
            val iItv = if (isHuge) 10 else 2
            for (mode in mods) {
                var codec: MediaCodec? = null
                try {
                    codec = MediaCodec.createByCodecName(info.name)
                    val fmt = MediaFormat.createVideoFormat(MIME_TYPE, widthH, heightW).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, cfmt)
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                        setInteger(MediaFormat.KEY_FRAME_RATE, 25)
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iItv)
                        if (mode != null) setInteger(MediaFormat.KEY_BITRATE_MODE, mode)
                    }
                    codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    // The probe codec is stopped and released before returning, and errors from
                    // either call are ignored.
                    try { codec.stop() } catch (_: Throwable) {}
                    try { codec.release() } catch (_: Throwable) {}
                    Logger.d("ENC", "DirectVideoEncoder.probeSupported", "probe OK size=${widthH}x$heightW mode=${mode ?: "none"} codec=${info.name}")
                    probeCache[key] = true
                    return true
                } catch (_: Throwable) {
                }
                // A failed attempt releases its instance, if one was created, before the next
                // mode.
                try { codec?.release() } catch (_: Throwable) {}
            }
            Logger.d("ENC", "DirectVideoEncoder.probeSupported", "probe FAILED size=${widthH}x$heightW codec=${info.name}（所有 bitrate mode 被拒）")
            probeCache[key] = false
            return false
        }

        /** 一个栈帧的短文字：类名（去包名）.方法:行号。 */
        @JvmStatic
        fun formatStackFrame(it: StackTraceElement): String = "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"

        /**
         * 逐个读取顶层 box 头 size(4)+type(4)，判断文件里是否已有 moov。
         */
        @JvmStatic
        fun hasMoov(file: File): Boolean {
            // Missing files and files under 8 bytes cannot hold a box header, so the result is
            // false.
            return try {
                if (!file.exists() || file.length() < 8L) return false
                RandomAccessFile(file, "r").use { raf ->
                    val len = raf.length()
                    var offset = 0L
                    var found = false
                    while (offset + 8 <= len) {
                        raf.seek(offset)
                        // The 32-bit size is read as unsigned.
                        var size = raf.readInt().toLong() and 0xFFFFFFFFL
                        val typeBytes = ByteArray(4); raf.readFully(typeBytes)
                        // The type is checked before the size, so a moov header at the end of a
                        // truncated file still counts.
                        if (String(typeBytes, Charsets.US_ASCII) == "moov") { found = true; break }
                        // A size of 1 means a 64-bit size follows the type. Example: an mdat with
                        // largesize 5,000,000,016 moves the offset forward by that many bytes.
                        if (size == 1L) {
                            // 64-bit largesize：紧跟的 8 字节是真实大小
                            if (offset + 16 > len) break
                            size = raf.readLong()
                        }
                        // Sizes below 8, including 0, stop the scan with found false, which also
                        // rules out an endless loop.
                        if (size < 8) break          // 坏数据
                        offset += size
                    }
                    found
                }
            } catch (_: Throwable) {
                // Read errors count as no moov.
                false
            }
        }
    }

}
