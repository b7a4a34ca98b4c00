/*
 * Runs once per CameraX analysis frame and shares the frame with three consumers through fields on
 * UsbCameraFragment. If the built-in recorder is running, the frame is converted into
 * recordFrameBuffer and handed to its onFrame. If /live viewers are waiting, it is converted into
 * captureFrameBuffer and offered to FrameCaptureBuffer. In BUILTIN mode, when the scan processor
 * allows it, it goes through nv21Buffer to BarcodeScanProcessor. Each consumer keeps its own
 * buffer, and every path ends in proxy.close.
 */
package app.recording

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.camera.util.CameraUiUtils
import app.galneto.ConnectionMode
import app.galneto.UsbCameraFragment
import app.scan.BarcodeScanProcessor
import app.server.FrameCaptureBuffer

/**
 * The camera tab's built-in analyzer: each frame goes to the built-in recorder (BuiltInFrameRecorder), to
 * pending /live captures and to barcode scanning, as AnalysisFrameTask.run does for the ImageAnalysis
 * copy; the frame is closed at the end so the next one can come.
 */
class FrameAnalyzer(
    @JvmField val kind: Int,
    @JvmField val fragment: UsbCameraFragment,
    @JvmField val scanProcessor: BarcodeScanProcessor,
) : ImageAnalysis.Analyzer {

    override fun analyze(proxy: ImageProxy) {
        val fragment = fragment
        try {
            // Counted before the image check, so frames without an image still update frameCount
            // and lastFrameTime.
            fragment.frameCount++
            fragment.lastFrameTime = System.currentTimeMillis()
            // Returning here still reaches the finally block, so the proxy is closed.
            val image = proxy.image ?: return
            val rotation = proxy.imageInfo.rotationDegrees
            // The built-in recorder is the fragment's frame capture (AnalysisFrameTask's frameCapture).
            val frameCapture = fragment.builtInRecording
            // The recorder gets frames only while its recording flag is set and analysis is not
            // paused. Its rotation is 0 or 90, never the proxy's own rotation.
            if (frameCapture != null && frameCapture.recording.get() && !fragment.analysisPaused) {
                val buffer = CameraUiUtils.yuv420ToNv21(image, fragment.recordFrameBuffer)
                fragment.recordFrameBuffer = buffer
                frameCapture.onFrame(buffer, image.width, image.height, if (fragment.rotationDisabled) 0 else 90)
            }
            // 有排队的帧捕获请求时复制当前帧
            if (FrameCaptureBuffer.pendingRequests.get() > 0 && !fragment.analysisPaused) {
                // pendingRequests is the /live viewer count. The frame goes in with the proxy's
                // rotation, and FrameCaptureBuffer.offer copies it before queueing.
                val buffer = CameraUiUtils.yuv420ToNv21(image, fragment.captureFrameBuffer)
                fragment.captureFrameBuffer = buffer
                FrameCaptureBuffer.INSTANCE.offer(buffer, image.width, image.height, rotation)
            }
            // Scanning runs only for the built-in camera, at the pace shouldScan allows, and not
            // while shouldSkipScan holds.
            if (fragment.cameraMode == ConnectionMode.BUILTIN
                && scanProcessor.shouldScan(System.currentTimeMillis())
                && !fragment.shouldSkipScan()
            ) {
                try {
                    // Counts up to 1 and then stays there.
                    if (fragment.planeLogCount < 1) fragment.planeLogCount++
                    val startTime = System.currentTimeMillis()
                    // While paused, no conversion runs and lastFrame keeps the previous frame.
                    val frameData = if (fragment.analysisPaused) null else CameraUiUtils.yuv420ToNv21(image, fragment.nv21Buffer)
                    if (frameData != null) fragment.nv21Buffer = frameData
                    // Measures only the conversion time, which process receives as its last
                    // argument; it is about 0 while paused.
                    val elapsed = System.currentTimeMillis() - startTime
                    if (frameData != null) fragment.lastFrame = frameData
                    // The size is updated even while paused, when lastFrame keeps the older data.
                    fragment.lastFrameWidth = image.width
                    fragment.lastFrameHeight = image.height
                    // Settings are read on every scanned frame; show_scan_frame defaults to true.
                    val prefs = fragment.requireContext().applicationContext.getSharedPreferences("galneto_settings", 0)
                    val showScanFrame = prefs.getBoolean("show_scan_frame", true)
                    scanProcessor.applySettings()
                    if (frameData != null) {
                        // A scan rectangle is only computed when the scan frame is shown;
                        // otherwise null goes to process.
                        val scanRect = if (showScanFrame) fragment.getScanRect(proxy.width, proxy.height, rotation) else null
                        scanProcessor.process(frameData, image.width, image.height, rotation, scanRect, !showScanFrame, "BUILTIN", elapsed)
                    }
                } catch (e: Exception) {
                    // Scan failures are only counted, so analysis goes on and the proxy is still
                    // closed.
                    fragment.errorCount++
                }
            }
        } finally {
            // CameraX holds back further analysis frames until the current ImageProxy is closed.
            proxy.close()
        }
    }
}
