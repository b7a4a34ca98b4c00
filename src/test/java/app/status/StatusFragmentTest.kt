/*
 * Tests MainActivity's status tab: its activation text, a primary button that follows USB camera
 * presence, and starting and stopping a session through the camera fragment. It also checks that
 * the activation row opens AuthActivity in manage mode. Each test builds the activity itself
 * through start(), so the controller is nullable and tearDown ends it only if one exists. tearDown
 * then always resets the USB camera device. Waits drain the main looper with short sleeps for up
 * to ten seconds, because camera state changes are not finished by a single idle.
 */
package app.status

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import com.miriza.sellerhelper.ui.auth.AuthActivity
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
import usbcamera.UsbCameraDevice

@RunWith(RobolectricTestRunner::class)
class StatusFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun activate() {
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // reset runs after every test, so an attached camera never carries into the next one.
        UsbCameraDevice.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns when cond holds or after ten seconds, without failing on its own. The assertion that
     * follows is what reports a timeout.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
    }

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller!!.get()
    }

    private fun MainActivity.statusText() = findViewById<TextView>(R.id.tv_auth_state).text.toString()
    private fun MainActivity.primary() = findViewById<MaterialButton>(R.id.btn_start_session)

    @Test
    fun statusTabShowsActivationAndCameraAndStartsAndStopsTheSession() {
        val a = start()
        assertTrue(a.homeFragment.isVisible)
        assertEquals(app.getString(R.string.status_activated), a.statusText())
        // With no camera attached, the primary button shows the no-camera text and stays disabled.
        assertEquals(app.getString(R.string.status_no_usb_camera), a.primary().text.toString())
        assertFalse("no camera, nothing to start", a.primary().isEnabled)

        UsbCameraDevice.attach(app)
        idleUntil { a.primary().isEnabled }
        assertEquals(app.getString(R.string.status_open_camera), a.primary().text.toString())
        assertTrue(a.primary().isEnabled)

        // Clicking start switches to the camera tab. The wait for healthy comes before checking
        // that the camera opened.
        a.primary().performClick()
        idleUntil { a.cameraFragment.healthy }
        assertTrue("start shows the camera tab", a.cameraFragment.isVisible)
        assertTrue("start opens the camera", a.cameraFragment.cameraOpened)

        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_status
        idle()
        // Back on the status tab, the primary button stays disabled while the session runs.
        assertFalse("a running session cannot be started twice", a.primary().isEnabled)
        a.findViewById<MaterialButton>(R.id.btn_stop_session).performClick()
        // Stop must close the camera, and afterwards start must be enabled again.
        idleUntil { !a.cameraFragment.cameraOpened }
        assertFalse("stop closes the camera", a.cameraFragment.cameraOpened)
        assertTrue("closed: the session can start again", a.primary().isEnabled)
    }

    @Test
    fun activationRowOpensManagementAndStateFollowsTheStoredActivation() {
        val a = start()
        a.findViewById<android.view.View>(R.id.auth_row).performClick()
        // nextStartedActivity takes the recorded intent. It must target AuthActivity with
        // manage_mode set to true.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("manage_mode", false))

        // updateStatus is called directly, so the new stored state shows without a restart. The
        // restricted flag is checked first, and then removing order_sn must read as not activated.
        app.getSharedPreferences("galneto_auth", 0).edit().putBoolean("auth_restricted", true).commit()
        a.homeFragment.updateStatus()
        assertEquals(app.getString(R.string.status_auth_restricted), a.statusText())

        app.getSharedPreferences("galneto_auth", 0).edit().remove("order_sn").commit()
        a.homeFragment.updateStatus()
        assertEquals(app.getString(R.string.status_not_activated), a.statusText())
    }
}
