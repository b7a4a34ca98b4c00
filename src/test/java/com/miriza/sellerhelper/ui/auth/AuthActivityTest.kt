/*
 * Exercises AuthActivity against a local LicenceServer bound to the port in auth_server_url,
 * started before each test and stopped after it. One test enters an order number, submits it and
 * polls the main looper until the status line appears. It expects a refusal, with the button back
 * in its idle state and activation still needed. The other compares force mode, where exit is
 * hidden and back does nothing, with normal mode, where exit finishes the activity.
 */
package com.miriza.sellerhelper.ui.auth

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.auth2.AuthManager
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
import server.LicenceServer
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private var server: LicenceServer? = null

    @Before
    fun startLicenceServer() {
        val app = RuntimeEnvironment.getApplication()
        server = LicenceServer(URI(app.getString(R.string.auth_server_url)).port).also { it.start() }
    }

    @After
    fun stopLicenceServer() {
        server?.stop()
    }

    private fun open(force: Boolean = false): AuthActivity {
        // force_mode is always put on the intent, false by default, so normal mode also carries an
        // explicit extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), AuthActivity::class.java).putExtra("force_mode", force)
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    @Test
    fun activationIsRefusedByTheLicenceServer() {
        val a = open()
        assertEquals(AuthManager.getMachineId(a), a.findViewById<TextView>(R.id.tv_machine).text.toString())
        val input = a.findViewById<EditText>(R.id.et_order_sn)
        val button = a.findViewById<TextView>(R.id.btn_activate)
        // Whitespace-only input counts as blank and keeps the button disabled.
        input.setText("   ")
        assertFalse("blank input keeps the button off", button.isEnabled)
        input.setText("ORDER-2026")
        assertTrue(button.isEnabled)

        button.performClick()
        // The button turns off as soon as it is clicked, before any server reply.
        assertFalse("no second submit while verifying", button.isEnabled)
        val status = a.findViewById<TextView>(R.id.tv_status)
        val deadline = System.currentTimeMillis() + 15000
        // Polls for up to 15 seconds, because the reply is not delivered by a single idle. The
        // status text, button label and state are checked afterwards.
        while (status.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("授权码未通过验证", status.text.toString())
        assertEquals("确认激活", button.text.toString())
        assertTrue(button.isEnabled)
        // A refusal leaves the app needing activation and the activity open for another try.
        assertTrue(AuthManager.needsActivation(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun forceModeHidesExitAndSwallowsBack() {
        val a = open(force = true)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_exit).visibility)
        // In force mode, back goes through the dispatcher and is swallowed, so the activity does
        // not finish.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)

        val normal = open()
        normal.findViewById<View>(R.id.btn_exit).performClick()
        assertTrue(normal.isFinishing)
    }
}
