/*
 * Checks MainActivity's start-up in two states. Without stored activation, it opens AuthActivity
 * in force mode and finishes. With encrypted activation values, it stays open, deletes old scan
 * frames, writes default settings and shows five navigation tabs with the home tab visible.
 * Activation is set up by writing encrypted values through AuthManager into galneto_auth before
 * the activity is built.
 */
package com.miriza.sellerhelper

import android.Manifest
import app.auth2.AuthManager
import app.auth2.SecurityUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miriza.sellerhelper.ui.auth.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notActivatedOpensActivationInForceMode() {
        // Nothing is written to galneto_auth here, so setup ends with the activity finishing.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("force_mode", false))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun activatedStartRunsHousekeepingAndShowsTheTabs() {
        val editor = app.getSharedPreferences("galneto_auth", 0).edit()
        AuthManager.putEncrypted(app, editor, "order_sn", "SN20261215")
        // order_sn together with a verified_at of the current date from SecurityUtils is what this
        // test stores as an activated state.
        AuthManager.putEncrypted(app, editor, "verified_at", SecurityUtils.currentDate())
        editor.commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A file placed in scan_frames beforehand lets the test see that start-up removes it.
        val frames = File(app.getExternalFilesDir(null), "scan_frames").apply { mkdirs() }
        val frame = File(frames, "f1.jpg").apply { writeText("x") }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertFalse(activity.isFinishing)
        assertFalse("scan frames are cleaned", frame.exists())
        val settings = app.getSharedPreferences("galneto_settings", 0)
        // Defaults written at start: a 10-second scan interval stored in ms, and end mode 1.
        assertEquals(10000L, settings.getLong("scan_interval_ms", 0))
        assertEquals(1, settings.getInt("end_recording_mode", 0))
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(5, nav.menu.size())
        assertTrue(activity.homeFragment.isVisible)
        nav.selectedItemId = R.id.navigation_settings
        // Draining the looper lets the tab switch's fragment transaction finish before visibility
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.settingsFragment.isVisible)
        assertFalse(activity.homeFragment.isVisible)
        // A live MainActivity keeps others from starting (single instance): end it.
        controller.pause().stop().destroy()
    }
}
