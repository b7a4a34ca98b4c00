package app.galneto

import android.Manifest
import android.os.Looper
import app.auth2.AuthManager
import app.auth2.SecurityUtils
import com.miriza.sellerhelper.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import usbcamera.UsbCameraDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UsbCameraConnectTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun activate() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val e = app.getSharedPreferences("galneto_auth", 0).edit()
        AuthManager.putEncrypted(app, e, "order_sn", "SN1")
        AuthManager.putEncrypted(app, e, "verified_at", SecurityUtils.currentDate())
        e.commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun unplug() = UsbCameraDevice.reset()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper while real time passes (the stand-in delivers frames on its own thread). */
    private fun waitFor(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun plugInConnectsAndPreviewFramesReachTheFragment() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val f = controller.get().cameraFragment
        UsbCameraDevice.attach(app)
        idle()
        println("DBG mode=${f.cameraMode} opened=${f.cameraOpened} engine=${f.engine.cameraOpened} builtin=${f.builtinMode} added=${f.isAdded} hidden=${f.isHidden} binding=${f.binding}")
        waitFor("preview frames") { f.currentSeq >= 10 }
        assertTrue(f.engine.cameraOpened)
        assertEquals(ConnectionMode.USB, f.cameraMode)
        controller.pause().stop().destroy()
    }
}
