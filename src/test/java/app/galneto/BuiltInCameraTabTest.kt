/*
 * Robolectric tests for the phone camera in the camera tab: scanning frames, photos, recordings,
 * the HD switch and post-processing of recordings. Before each test, free space, activation and
 * permissions are set, then MainActivity is built and its camera fragment shown. openCamera first
 * opens the USB camera from the home tab and then switches the overlay to the phone camera; record
 * presses the record button twice around a 2.6 s wait. settle polls a condition while idling the
 * main looper, and results are checked as files in the media directory and as rows from
 * ExpressRepository. After each test the activity is destroyed and the USB camera and the back
 * camera's stream limit are reset.
 */
package app.galneto

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import com.miriza.sellerhelper.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import androidx.camera.core.impl.TestPatternCamera
import usbcamera.UsbCameraDevice
import java.io.File

/** J12: the phone camera in the camera tab (CameraX stand-in), photo, recording and post-processing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
class BuiltInCameraTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: UsbCameraFragment

    @Before
    fun openPhoneCamera() {
        addPhoneEncoder()
        // A phone with free space, so loop recording keeps the new video.
        ShadowStatFs.registerStats(CameraUiUtils.getMediaDir(app), 1_000_000, 1_000_000, 1_000_000)
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fragment = controller.get().cameraFragment
        controller.get().showFragment(fragment)
        idle()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        UsbCameraDevice.reset()
        // Restores the four-stream limit that
        // threeStreamPhoneRecordsThroughCameraXWithPostProcessing lowers to 3, so the lower limit
        // does not carry into later tests.
        backCamera.maxStreams = 4
    }

    /**
     * Property initializers run in declaration order at construction, so backCamera is set before
     * any test or hook uses it.
     */
    private val backCamera = TestPatternCamera.forLens(TestPatternCamera.LENS_FACING_BACK)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 50 ms while idling the main looper, for up to ms. A final idle and re-check
     * return the condition's last value for the caller to assert.
     */
    private fun settle(ms: Long = 10000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        idle()
        return until()
    }

    /**
     * Searches the media directory recursively. Files ending in .wmtmp.mp4 also end in .mp4, so
     * they count in files(".mp4").
     */
    private fun files(ext: String) =
        CameraUiUtils.getMediaDir(app).walkTopDown().filter { it.isFile && it.name.endsWith(ext) }.toList()

    /**
     * Every listed row, with no query or filters.
     */
    private fun rows() = ExpressRepository.queryRecords(app, null, -1, null)

    /** With the USB camera open, the overlay's 换摄像头 closes it and binds the phone camera. */
    private fun openCamera() {
        UsbCameraDevice.attach(app)
        (controller.get().homeFragment.binding.primaryButton as android.view.View).performClick()
        // The phone camera is reached through the USB camera, which must be open and healthy
        // before the switch button is used.
        assertTrue("USB camera open", settle { fragment.cameraMode == ConnectionMode.USB && fragment.healthy })
        assertTrue(fragment.binding!!.btnSwitchCamera.isEnabled)
        press(fragment.binding!!.btnSwitchCamera)
        idle()
        assertEquals(ConnectionMode.BUILTIN, fragment.cameraMode)
        // After the switch the USB engine is closed and the mode reads BUILTIN.
        assertFalse(fragment.engine.cameraOpened)
    }

    /** Records for about 2.6 s (longer than the 2 s too-short rule) with the tab's record button. */
    private fun record(videos: Int = 1) {
        // The button takes a press 2 s after the last one it took.
        Thread.sleep(maxOf(0L, fragment.lastRecordClickMillis + 2000 - System.currentTimeMillis()))
        // The first press starts recording; the 2 s gap above keeps it from being ignored.
        press(fragment.binding!!.btnRecord)
        assertTrue("recording started", settle(3000) { fragment.isRecording.get() })
        // 2.6 s keeps the clip above the 2 s minimum, so it is kept.
        Thread.sleep(2600)
        press(fragment.binding!!.btnRecord)
        // videos is the total expected in the media directory, counting earlier recordings.
        assertTrue("recording ended with a file", settle(15000) { !fragment.isRecording.get() && files(".mp4").size == videos })
        assertTrue("row written", settle { rows().count { it.videoPath.endsWith(".mp4") } == videos })
    }

    @Test
    fun phoneCameraScansTakesPhotoAndRecordsFromAnalysisFrames() {
        openCamera()
        // A stored frame with a width shows that analysis frames reached scanning.
        assertTrue("analysis frames reach scanning", settle { fragment.lastFrame != null && fragment.lastFrameWidth > 0 })
        press(fragment.binding!!.btnExit) // 拍照
        assertTrue("photo written", settle { files(".jpg").isNotEmpty() })

        record()
        val mp4 = files(".mp4").single()
        // More than 10000 bytes shows a recording with content.
        assertTrue(mp4.length() > 10000)
        // Exactly the photo and the video have rows.
        assertEquals(setOf(files(".jpg").single().absolutePath, mp4.absolutePath), rows().map { it.videoPath }.toSet())
        assertTrue(rows().all { it.camera == "内置相机" })

        // HD: a press switches the phone camera's stored HD recording and the button's look.
        val hd = fragment.binding!!.hdButton
        val offColor = hd.currentTextColor
        // The HD button toggles builtin_hd_recording and changes its text color.
        press(hd)
        assertTrue(app.getSharedPreferences("galneto_settings", 0).getBoolean("builtin_hd_recording", false))
        assertNotEquals(offColor, hd.currentTextColor)
    }

    @Test
    fun threeStreamPhoneRecordsThroughCameraXWithPostProcessing() {
        // The phone cannot run preview, photo, video and analysis at once: the tab falls back to
        // three streams and records through CameraX's recorder.
        backCamera.maxStreams = 3
        val settings = app.getSharedPreferences("galneto_settings", 0)
        // Watermark is off first, so the first recording needs no post-processing.
        settings.edit().putBoolean("video_watermark", false).commit()
        openCamera()
        // With three streams, analysis is not bound.
        assertFalse(fragment.analysisBound)
        // This file is written only when a transcode fails.
        val diag = File(app.getExternalFilesDir(null), "transcode_diag.txt")

        // No watermark, no audio: the CameraX recording is kept as it is, with its row.
        record(1)
        // record(1) above left one clip, kept as it was recorded.
        assertTrue(files(".mp4").single().length() > 10000)
        // Waits a full second to make sure no diagnostics appear, so settle is expected to return
        // false.
        assertFalse("nothing to transcode", settle(1000) { diag.exists() })

        // Watermark on: the transcode runs, but Robolectric cannot read the MP4, so its failure branch
        // keeps the original with its row and reports the diagnostics.
        settings.edit().putBoolean("video_watermark", true).commit()
        // Expects two videos in all, because the failed transcode keeps the original.
        record(2)
        assertTrue("failure diagnostics written", settle { diag.exists() })
        assertTrue(files(".mp4").all { it.length() > 10000 })
        // The temporary watermark file is removed after the failure.
        assertTrue("no transcode leftovers", files(".wmtmp.mp4").isEmpty())

        // The camera is taken away mid-recording: the failed file is deleted and no row is added.
        fragment.handleRecordClick(null)
        // handleRecordClick(null) starts recording directly instead of through the button.
        assertTrue(settle(3000) { fragment.isRecording.get() })
        // The path is taken while recording, so the test can check later that the file was
        // removed.
        val failed = File(fragment.currentFilePath!!)
        // Half a second of recording runs before the camera is taken away.
        Thread.sleep(500)
        fragment.cameraProvider!!.g()
        assertTrue("recording ended", settle { !fragment.isRecording.get() })
        // The failed file is deleted, the toast carries the error code, and the row count stays at
        // 2.
        assertFalse(failed.exists())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("code=4"))
        assertEquals(2, rows().size)
    }
}
