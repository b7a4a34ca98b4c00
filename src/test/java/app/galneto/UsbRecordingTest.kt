/*
 * Robolectric tests record videos and take photos from the USB camera fragment's buttons, then
 * check the results on disk and in every table of usb_cam.db. Setup activates the app, grants
 * permissions and lists a pass-through H.264 encoder. connected() then builds the activity, plugs
 * the camera in and waits for a healthy preview. Frames and encoding run on other threads, so
 * waits mix looper steps with real sleeps; stepMs also moves the looper clock so timers and
 * duration limits fire. Each recording test sets the free space with ShadowStatFs to steer loop
 * recording.
 */
package app.galneto

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import android.view.View
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import usbcamera.UsbCameraDevice
import java.io.File
import java.time.Duration

/** J9 and J10: recording and photos from the USB camera's buttons, rows in usb_cam.db. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
class UsbRecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun activate() {
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The phone's H.264 encoder; it passes the frames through.
        val size = 1920 * 1080 * 3 / 2
        // Both buffers hold a whole 3,110,400-byte 1920x1080 YUV420 frame, so every frame reaches
        // the output intact instead of being cut to the default 4096 bytes.
        addPhoneEncoder(ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
    }

    @After
    fun unplug() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        UsbCameraDevice.reset()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (advancing its clock by stepMs) while real time passes. */
    private fun waitFor(what: String, stepMs: Long = 0, timeoutMs: Long = 8000, cond: () -> Boolean) {
        // The deadline is real time, 8 s by default, checked before every pass.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle(stepMs)
            Thread.sleep(20)
        }
    }

    private fun connected(): UsbCameraFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        UsbCameraDevice.attach(app)
        controller.get().bottomNav.selectedItemId = R.id.navigation_camera
        idle()
        (controller.get().homeFragment.binding.primaryButton as View).performClick()
        // Read before waiting, so the health check runs on the fragment the button started.
        val f = controller.get().cameraFragment
        waitFor("preview") { f.healthy }
        return f
    }

    private fun rows(): List<String> {
        // Opens the app's database by name, without relying on its schema.
        val db = app.openOrCreateDatabase("usb_cam.db", 0, null)
        // Lists every table from sqlite_master, so the checks don't depend on table or column
        // names.
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // Each row becomes its columns joined by "|", with nulls as empty text; a table that
        // cannot be read adds nothing instead of failing, so callers only search text.
        return tables.flatMap { t ->
            runCatching { db.rawQuery("SELECT * FROM $t", null).use { c ->
                generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
            } }.getOrDefault(emptyList())
        }
    }

    /** Presses the visible record button and waits until frames reach the encoder. */
    private fun startRecording(f: UsbCameraFragment) {
        press(f.binding!!.btnRecord)
        // At least one fed frame shows that frames reach the encoder, not just that the recording
        // flag was set.
        waitFor("recording started") { f.isRecording.get() && f.engine.fedFrameCount >= 1 }
    }

    /** Presses the record button again and waits until the recording is saved with its row. */
    private fun stopRecordingWithRow(f: UsbCameraFragment, file: File) {
        press(f.binding!!.btnRecord)
        // Finished means that both the fragment and the engine have stopped and that some row
        // mentions the file's name.
        waitFor("recording finished") { !f.isRecording.get() && !f.engine.recording && rows().any { it.contains(file.name) } }
    }

    /**
     * Every .mp4 under dir at any depth; a null dir gives an empty list.
     */
    private fun mp4sUnder(dir: File?) = dir?.walkTopDown()?.filter { it.name.endsWith(".mp4") }?.toList().orEmpty()

    @Test
    fun recordButtonWritesAnMp4WithMoovAndARow() {
        // A phone with room to spare: loop recording deletes nothing.
        ShadowStatFs.registerStats(CameraUiUtils.getMediaDir(app), 1_000_000, 1_000_000, 1_000_000)
        val f = connected()
        startRecording(f)
        Thread.sleep(2500) // real frames at 30 fps for the encoder
        // The looper then catches up by the same 2.5 s, running the timer ticks and callbacks
        // queued meanwhile.
        idle(2500)
        val file = File(f.currentFilePath!!)
        stopRecordingWithRow(f, file)
        // More than 10,000 bytes shows frames were written; hasMoov checks for the MP4 index box,
        // which a finished file carries.
        assertTrue(file.length() > 10_000)
        assertTrue(com.serenegiant.encoder.DirectVideoEncoder.hasMoov(file))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.absolutePath)) // in the gallery
    }

    @Test
    fun recordingTimerCountsAndAHealthyRecordingShowsNoReplugToast() {
        ShadowStatFs.registerStats(CameraUiUtils.getMediaDir(app), 1_000_000, 1_000_000, 1_000_000)
        val f = connected()
        startRecording(f)
        val status = f.binding!!.tvStatus
        // Zero-padded mm:ss text orders like its value, so the string comparison holds once the
        // timer shows five seconds or more.
        waitFor("five seconds on the timer", stepMs = 100) { status.text.toString() >= "00:05" }
        assertTrue(status.isShown)
        // 31 s on the main looper's clock, frames still flowing: the reopen retry would have toasted by now.
        repeat(124) { idle(250); Thread.sleep(25) }
        assertTrue(f.isRecording.get())
        assertFalse(ShadowToast.showedToast("摄像头长时间无响应，请拔插 USB 摄像头后重试"))
        val file = File(f.currentFilePath!!)
        stopRecordingWithRow(f, file)
        // After the stop, 1.1 s of real and looper time must leave the timer text unchanged.
        val stoppedAt = status.text.toString()
        Thread.sleep(1100); idle(1100)
        assertEquals(stoppedAt, status.text.toString())
    }

    @Test
    fun tooShortRecordingLeavesNoFileAndNoRow() {
        ShadowStatFs.registerStats(CameraUiUtils.getMediaDir(app), 1_000_000, 1_000_000, 1_000_000)
        val f = connected()
        startRecording(f)
        val file = File(f.currentFilePath!!)
        f.handleRecordClick(null) // a second press at once: the button's 2 s debounce is the only difference
        waitFor("recording finished") { !f.isRecording.get() && !f.engine.recording }
        assertFalse(file.exists())
        assertTrue(rows().none { it.contains(file.name) })
    }

    @Test
    fun maxDurationStopsTheRecordingAndLowSpaceDeletesTheOldestVideo() {
        // A 3 s limit, so the recording below stops by itself.
        app.getSharedPreferences("galneto_settings", 0).edit().putInt("max_video_duration_sec", 3).commit()
        // 400 MB free (4 KiB blocks), under the 1 GiB loop-recording floor; an older recording is listed.
        ShadowStatFs.registerStats(CameraUiUtils.getMediaDir(app), 100_000, 100_000, 100_000)
        // A 10-byte file saved as an earlier recording, so it is the oldest video when space runs
        // low.
        val old = File(CameraUiUtils.getMediaDir(app), "old.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        ExpressRepository.saveMediaWithDefaults(app, old.absolutePath, "OLD", "USB摄像头", true, 5, 0, 128)
        val f = connected()
        startRecording(f)
        Thread.sleep(2500)
        val file = File(f.currentFilePath!!)
        // Steps of 500 ms move the looper clock so the 3 s limit can fire; the stopped recording
        // must still leave its row.
        waitFor("stopped by the 3 s limit", stepMs = 500) { !f.isRecording.get() && !f.engine.recording && rows().any { it.contains(file.name) } }
        waitFor("oldest video deleted") { !old.exists() }
    }

    @Test
    fun photoButtonWritesAJpegAndARow() {
        val f = connected()
        press(f.binding!!.btnExit) // 拍照
        waitFor("photo row") { rows().any { it.contains(".jpg") } }
        // Takes the first row containing .jpg, then from its "|"-joined columns the one that ends
        // in .jpg, as the photo's path.
        val path = rows().first { it.contains(".jpg") }.split("|").first { it.endsWith(".jpg") }
        val bytes = File(path).readBytes()
        // A JPEG file begins with the bytes FF D8.
        assertEquals(0xFF.toByte(), bytes[0]); assertEquals(0xD8.toByte(), bytes[1])
    }
}
