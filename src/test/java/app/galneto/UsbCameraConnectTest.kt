/*
 * Robolectric UI tests drive the main activity with a USB camera attached through UsbCameraDevice,
 * then watch the camera fragment's state: frame sequence, health, connection mode and engine
 * flags. The status tab's primary button starts the camera, and the fragment's controls, rotation
 * and back press are then exercised. Frames arrive on another thread in real time, so every wait
 * alternates short runs of the paused main looper with real sleeps until its condition holds or
 * five seconds pass. Each test builds its activity through startFromStatusTab, which sets
 * controller. Teardown destroys the activity only when one was built, then resets the device.
 */
package app.galneto

import app.auth2.activateForTest
import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.auth2.AuthManager
import app.crash.Logger
import app.express.ExpressRepository
import com.miriza.sellerhelper.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowToast
import usbcamera.UsbCameraDevice
import java.time.Duration

/** J8: the USB camera connected from the status tab, previewed, closed, unplugged and recovered; J16: its fullscreen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
class UsbCameraConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only in startFromStatusTab; a test that fails before calling it leaves this
     * uninitialised, which unplug checks.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun activate() {
        // Runs before every test, so each starts activated with camera, audio and storage
        // permissions already granted.
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun unplug() {
        // Reading an uninitialised lateinit would throw, so the lifecycle teardown is skipped when
        // no activity was built.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Always runs, even when the test never built an activity.
        UsbCameraDevice.reset()
    }

    /**
     * Runs the tasks due on the paused main looper and advances its clock by ms; with 0 it only
     * runs what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper while real time passes (the stand-in delivers frames on its own thread). */
    private fun waitFor(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        // The deadline is wall-clock time, not looper time, because idle(0) never moves the looper
        // clock and frames come from a real thread.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // Checked before each looper pass, so a condition that never holds fails after
            // timeoutMs with the name of what was awaited instead of hanging.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            // Gives the frame thread real time to deliver more frames between looper passes.
            Thread.sleep(20)
        }
    }

    /** Starts the app with the camera plugged in, opens the camera tab and presses its start button. */
    private fun startFromStatusTab(permission: Boolean = true): UsbCameraFragment {
        // setup() takes the activity through create, start and resume, so the camera is attached
        // to an app that is already running.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // permission false attaches the device without USB permission, which leaves a request
        // pending, as usbPermissionIsAskedAndTheGrantConnects checks.
        UsbCameraDevice.attach(app, permission)
        controller.get().bottomNav.selectedItemId = com.miriza.sellerhelper.R.id.navigation_camera
        // Lets the tab switch finish before the status tab's button is clicked.
        idle()
        (controller.get().homeFragment.binding.primaryButton as View).performClick()
        idle()
        // The same fragment instance is returned and held by tests across close, reopen, rotation
        // and unplug.
        return controller.get().cameraFragment
    }

    @Test
    fun statusStartPreviewsAndCloseButtonAndUnplugReturnToIdle() {
        val f = startFromStatusTab()
        // A sequence of at least 10 shows frames keep arriving rather than a single one; healthy
        // must hold as well.
        waitFor("preview frames") { f.currentSeq >= 10 && f.healthy }
        assertEquals(ConnectionMode.USB, f.cameraMode)
        assertTrue(f.isVisible)
        // The stored tier (1080P) is negotiated from the camera's MJPEG sizes.
        assertEquals(1920 to 1080, f.engine.frameWidth to f.engine.frameHeight)
        // The tab's TextureView gets its surface (as a phone's renderer gives it): the library draws into it.
        val texture = f.binding!!.previewTexture
        assertTrue(f.previewView === texture && texture.isAttachedToWindow && texture.width > 0)
        // Calls the listener directly with a new SurfaceTexture, since nothing else makes the
        // surface available here; only after this does the engine hold previewSurface.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), texture.width, texture.height)
        val surface = f.engine.previewSurface!!
        // Exactly one surface, the preview's, is registered with the camera helper.
        assertEquals(listOf(surface), f.engine.cameraHelper.surfaces)

        // Closing must bring the fragment to NONE, show the status tab again and remove the
        // surface from the helper.
        press(f.binding!!.btnCloseCamera)
        waitFor("close") { !f.engine.cameraOpened && f.cameraMode == ConnectionMode.NONE }
        assertTrue(controller.get().homeFragment.isVisible)
        assertTrue(f.engine.cameraHelper.surfaces.isEmpty())

        (controller.get().homeFragment.binding.primaryButton as View).performClick()
        // The same button reopens the camera on the same fragment and engine.
        waitFor("reopen") { f.engine.cameraOpened && f.healthy }
        assertEquals(listOf(surface), f.engine.cameraHelper.surfaces) // added again on open
        // viewW=411 equals the screen width of the w411dp mdpi configuration set on the class.
        assertTrue(Logger.logFile!!.readText().contains("previewView=TextureView, viewAttached=true, viewW=411, viewH=308"))
        // Unplugging while streaming must toast, drop to NONE, close both fragment and engine,
        // clear the surfaces and leave the primary button disabled.
        UsbCameraDevice.current().detach()
        idle()
        assertEquals("USB 摄像头已断开", ShadowToast.getTextOfLatestToast())
        assertEquals(ConnectionMode.NONE, f.cameraMode)
        assertFalse(f.cameraOpened || f.engine.cameraOpened)
        assertTrue(f.engine.cameraHelper.surfaces.isEmpty())
        assertTrue(controller.get().homeFragment.isVisible)
        assertFalse((controller.get().homeFragment.binding.primaryButton as View).isEnabled)
    }

    @Test
    fun cameraTabShowsItsControlsWhileTheCameraStreams() {
        val f = startFromStatusTab()
        waitFor("preview frames") { f.currentSeq >= 10 && f.healthy }
        // 100 ms of looper time lets the controls be laid out before their bounds are read.
        idle(100)
        val b = f.binding!!
        val controls = listOf(b.btnSwitch, b.btnMirror, b.btnSettings, b.btnCapture, b.btnTag, b.btnResolution,
            b.resolutionButton, b.btnCloseCamera, b.btnRecord, b.btnExit, b.btnSwitchCamera)
        for (c in controls) assertTrue("${c.text} shown", c.isShown && c.isEnabled && c.text.isNotBlank())
        assertEquals(listOf("关闭摄像头", "开始录像", "拍照", "换摄像头"),
            listOf(b.btnSeventh, b.btnEighth, b.btnNinth, b.btnTenth).map { it.text.toString() })
        // Builds each control's window rectangle from its location in the window and its measured
        // width and height.
        val bounds = controls.map { c -> IntArray(2).also { c.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + c.width, it[1] + c.height) } }
        // Compares every pair once, with j always after i: 11 controls give 55 pairs, and any
        // overlap fails with both labels.
        for (i in bounds.indices) for (j in i + 1 until bounds.size) {
            assertFalse("${controls[i].text} covers ${controls[j].text}", Rect.intersects(bounds[i], bounds[j]))
        }
        assertNotEquals("摄像头未连接", b.tvStatus.text.toString())
        assertFalse(b.statusOverlay.isShown)
        assertEquals("录像", b.modeLabel.text.toString())
        // A tap on the preview hides the bars, a second brings them back.
        press(b.touchInterceptor)
        assertFalse(b.btnRecord.isShown)
        press(b.touchInterceptor)
        assertTrue(b.btnRecord.isShown)
    }

    @Test
    fun fullscreenIsEnteredAndLeftByToggleAndBackWithTheNormalScreenBack() {
        // The encoder is listed before the activity starts, because this test records from the
        // fullscreen side column.
        addPhoneEncoder()
        val f = startFromStatusTab()
        waitFor("preview frames") { f.healthy }
        val b = f.binding!!
        val activity = controller.get()
        assertFalse("no HD for the USB camera", b.hdButton.isShown)
        fun enter() {
            press(b.fullscreenButton)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
            assertTrue(f.fullscreen && b.topControlPanel.isShown)
            assertFalse(activity.bottomNav.isShown)
            assertEquals("退出全屏", b.fullscreenButton.text.toString())
        }
        fun assertNormalScreen() {
            assertFalse(f.fullscreen || b.topControlPanel.isShown)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
            assertEquals("全屏", b.fullscreenButton.text.toString())
            assertEquals(LinearLayout.HORIZONTAL, b.buttonBar.orientation)
            assertTrue(b.btnRecord.isShown && b.controlsOverlay.isShown)
            assertTrue(activity.bottomNav.isShown)
        }
        /** The phone turns as asked: the same activity takes the new configuration and the camera streams on. */
        fun turn(qualifiers: String) {
            // New qualifiers plus configurationChange act as a rotation; assertSame shows the
            // activity handles the change itself rather than being recreated, so the fragment and
            // binding held above stay valid.
            RuntimeEnvironment.setQualifiers(qualifiers)
            controller.configurationChange()
            idle()
            assertSame(activity, controller.get())
            // The sequence is taken after turning, so more than three new frames must arrive for
            // the camera to count as streaming on.
            val seq = f.currentSeq
            waitFor("frames after turning") { f.currentSeq > seq + 3 && f.engine.cameraOpened }
        }
        // First route: the toggle enters fullscreen, the phone turns to landscape, and the button
        // bar becomes a vertical column.
        enter()
        turn("+land")
        assertTrue(f.fullscreen && f.isVisible && b.topControlPanel.isShown)
        assertEquals("side column", LinearLayout.VERTICAL, b.buttonBar.orientation)
        // The side column's record button records in fullscreen.
        press(b.btnRecord)
        waitFor("recording") { f.isRecording.get() }
        // Read while recording, so that after the stop the saved record can be matched by this
        // exact path.
        val path = f.currentFilePath!!
        // More than 2 s of real time passes, so the second press is not swallowed by the button's
        // 2 s debounce and the recording is long enough to keep.
        Thread.sleep(2100)
        press(b.btnRecord)
        // Saved means the recording flag is off and a record with exactly this video path exists.
        waitFor("saved") { !f.isRecording.get() && ExpressRepository.queryRecords(app, null, -1, null).any { it.videoPath == path } }
        // Leaves fullscreen by its toggle, then turns back to portrait before checking the normal
        // layout.
        press(b.fullscreenButton)
        turn("+port")
        assertNormalScreen()
        enter()
        turn("+land")
        // Second route: a back press in fullscreen leaves fullscreen instead of the activity, and
        // the same normal-screen checks must hold.
        activity.onBackPressedDispatcher.onBackPressed()
        turn("+port")
        assertNormalScreen()
        // The bottom navigation works again.
        activity.bottomNav.selectedItemId = com.miriza.sellerhelper.R.id.nav_status
        idle()
        assertTrue(activity.homeFragment.isVisible)
    }

    @Test
    fun cameraModelAllowlistRefusesOtherModels() {
        val e = app.getSharedPreferences("galneto_auth", 0).edit()
        // Neither entry matches the camera's product id or name, so opening is refused with a
        // toast and not a single frame is delivered.
        AuthManager.putEncrypted(app, e, "allowed_models", "ABCD,Other Cam")
        e.commit()
        val f = startFromStatusTab()
        // A full second of looper time gives the refused attempt time to finish; the engine must
        // still be closed afterwards.
        idle(1000)
        assertFalse(f.engine.cameraOpened)
        assertEquals(0L, UsbCameraDevice.current().framesDelivered)
        assertTrue(ShadowToast.shownToastCount() > 0)

        // The product id (hex) or a part of the product name admits the camera.
        AuthManager.putEncrypted(app, e, "allowed_models", "ABCD,6366")
        e.commit()
        // Reconnects directly on the same fragment; the allow list written just before must now
        // admit the camera.
        f.connectUsbCamera()
        waitFor("allowed model opens") { f.engine.cameraOpened }
    }

    @Test
    fun usbPermissionIsAskedAndTheGrantConnects() {
        val f = startFromStatusTab(permission = false)
        // Without USB permission the fragment waits on a request and does not open the camera.
        assertTrue(f.usbPermissionPending)
        assertFalse(f.engine.cameraOpened)
        val device = UsbCameraDevice.current()
        // Grants on the device first, then delivers the grant broadcast to this package, carrying
        // the device and the granted flag.
        device.grantPermission()
        app.sendBroadcast(Intent(UsbCameraFragment.ACTION_USB_PERMISSION).setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Open alone is not enough; at least one frame must arrive after the grant.
        waitFor("open after the grant") { f.engine.cameraOpened && f.currentSeq > 0 }
        assertFalse(f.usbPermissionPending)
    }

    @Test
    fun frameStallWalksTheRecoveryLadderWithSoftReset() {
        val f = startFromStatusTab()
        waitFor("preview frames") { f.healthy }
        f.engine.cameraHelper.stopPreview() // the stream freezes
        // Four seconds of looper time with no frames lets the fragment detect the stall and start
        // recovery.
        idle(4000)
        // Stage 1: 1080P froze, the camera's own default size is kept for the next opens.
        assertEquals(1, f.recoveryStage)
        assertTrue(app.getSharedPreferences("galneto_settings", 0).getBoolean("usb_force_default_size", false))
        assertEquals(ConnectionMode.NONE, f.cameraMode)
        // The soft reset goes through the native USBDEVFS_RESET call.
        waitFor("soft reset") { !f.softResetInProgress }
        assertTrue(com.miriza.sellerhelper.camera.usb.UsbSoftReset.libraryLoaded)
        assertTrue(Logger.logFile!!.readText().contains("USBDEVFS_RESET"))
    }
}
