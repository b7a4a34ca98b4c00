/*
 * Drives MainActivity's settings tab under Robolectric with real clicks and dialogs. It checks
 * that each number row, choice row and switch writes its value to the galneto_settings preferences
 * and shows it on screen. Setup activates the app, grants the camera, audio and storage
 * permissions, builds the activity and selects the settings tab. It then drains the main looper so
 * the fragment's views exist before any test reads them. The enterNumber and choose helpers tap a
 * row, find the dialog it opened through ShadowDialog, act on it and drain the looper again. One
 * test flips the theme twice and then checks that the rebuilt activity can still open the USB
 * camera.
 */
package app.settings

import app.auth2.activateForTest
import app.galneto.press
import android.Manifest
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import usbcamera.UsbCameraDevice

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getSharedPreferences again instead of holding an object from
     * before the theme rebuild.
     */
    private val settings get() = app.getSharedPreferences("galneto_settings", 0)
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startOnTheSettingsTab() {
        // Activation must come before the activity is built. MainActivityTest shows that an
        // unactivated start finishes and opens the activation screen instead.
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting selectedItemId runs the navigation listener. The idle call lets the fragment
        // transaction finish before any test calls view().
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * requireView throws if the settings fragment has no view yet, which is why setup drains the
     * looper before any test gets here.
     */
    private fun view() = controller.get().settingsFragment.requireView()
    private fun text(id: Int) = view().findViewById<TextView>(id).text.toString()
    /**
     * The cast fails unless the latest dialog is an androidx AlertDialog, so every row used with
     * these helpers must open one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The toast text is read through its view. The cast fails for a toast whose view is not a
     * TextView.
     */
    private fun lastToast() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    /**
     * A depth-first search for the first EditText, so finding the field does not depend on how
     * deeply the dialog nests it.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }

    /** Taps the row, types into its number dialog and confirms. */
    private fun enterNumber(row: Int, input: String) {
        view().findViewById<View>(row).performClick()
        val d = dialog()
        // decorView holds the whole dialog tree. The !! fails the test if the dialog has no text
        // field.
        firstEditText(d.window!!.decorView)!!.setText(input)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps the row and picks an item of its single-choice dialog. */
    private fun choose(row: Int, position: Int) {
        view().findViewById<View>(row).performClick()
        val list = dialog().listView
        // performItemClick takes the row view, its position and the adapter id. getChildAt returns
        // only rows that have been laid out, so position must be a shown row.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        idle()
    }

    @Test
    fun settingsTabStoresItsValues() {
        assertTrue(controller.get().settingsFragment.isVisible)
        enterNumber(R.id.row_scan_interval, "30")
        // The dialog takes seconds and stores milliseconds: 30 becomes 30000 under
        // scan_interval_ms, while the row still shows 30.
        assertEquals(30000L, settings.getLong("scan_interval_ms", 0))
        assertEquals("30", text(R.id.tv_scan_interval))

        // Position 0 of the end-mode list stores 0 under end_recording_mode and shows the matching
        // label.
        choose(R.id.row_end_mode, 0)
        assertEquals(0, settings.getInt("end_recording_mode", -1))
        assertEquals(app.getString(R.string.end_mode_stop_original), text(R.id.tv_end_mode_value))

        // A single click must leave no_repeat_record stored as true at once, with no dialog.
        view().findViewById<CompoundButton>(R.id.switch_no_repeat_record).performClick()
        assertTrue(settings.getBoolean("no_repeat_record", false))
    }

    /** The theme switch rebuilds the screen with one set of tabs, on the settings tab, and the app goes on working. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    fun themeSwitchRebuildsOneScreenOnTheSettingsTab() {
        fun shown(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.isVisible }
        // Each triple is the expected theme_mode, button label and switch text colour after one
        // toggle. The first press leads to mode 1 (night) and the second back to 0, so the list
        // order matters. 0xDE000000 is black at alpha 0xDE.
        for ((mode, label, textColor) in listOf(Triple(1, "浅色主题", Color.WHITE), Triple(0, "深色主题", 0xDE000000.toInt()))) {
            press(view().findViewById<View>(R.id.btn_theme_toggle))
            idle()
            // The activity is fetched again each round because the theme change rebuilds it. A
            // reference held from before would point at the old instance.
            val a = controller.get()
            assertEquals(mode, settings.getInt("theme_mode", -1))
            assertEquals(if (mode == 1) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO,
                a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            assertEquals(textColor, view().findViewById<TextView>(R.id.switch_voice_prompt).currentTextColor)
            assertEquals(label, text(R.id.btn_theme_toggle))
            assertEquals(R.id.navigation_settings, a.bottomNav.selectedItemId)
            // The fragment tags, in manager order, must be exactly these five. A rebuild that
            // added a second set of tab fragments would fail here.
            assertEquals("one fragment per tab", listOf("Settings", "WifiQuery", "Gallery", "Camera", "Home"),
                a.supportFragmentManager.fragments.map { it.tag })
            // Only the settings fragment may be visible, so the rebuilt screen is back on the
            // settings tab.
            assertEquals(listOf(a.settingsFragment), shown(a))
        }
        val a = controller.get()
        // After both toggles the status tab is picked, and only homeFragment must show.
        press(a.bottomNav.findViewById<View>(R.id.nav_status))
        idle()
        assertEquals(listOf(a.homeFragment), shown(a))
        // attach is paired with reset in the finally block, so the device never carries into later
        // tests, even when an assertion fails.
        UsbCameraDevice.attach(app)
        try {
            press(a.homeFragment.binding.primaryButton as View)
            // Polls for up to five seconds, draining the looper and sleeping between checks, until
            // the camera fragment shows with cameraOpened true. Sleeping lets work outside the
            // main looper progress, and the two asserts below then tell which condition failed.
            val end = System.currentTimeMillis() + 5000
            while (!(a.cameraFragment.isVisible && a.cameraFragment.engine.cameraOpened) && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            assertEquals(listOf(a.cameraFragment), shown(a))
            assertTrue(a.cameraFragment.engine.cameraOpened)
        } finally {
            UsbCameraDevice.reset()
        }
    }

    @Test
    fun numberDialogsClampToTheirRanges() {
        // 9000 seconds exceeds the 3600-second maximum. 3600 is stored as 3600000 ms, and a toast
        // names the allowed range 5 to 3600.
        enterNumber(R.id.row_scan_interval, "9000")
        assertEquals("stored as ms, at most 3600 s", 3600000L, settings.getLong("scan_interval_ms", 0))
        assertEquals(app.getString(R.string.settings_scan_interval_message, 5, 3600), lastToast())
        // An empty entry leaves the stored value as it was.
        enterNumber(R.id.row_scan_interval, "")
        assertEquals("no number, no change", 3600000L, settings.getLong("scan_interval_ms", 0))

        // 5 is below the allowed minimum, so it is raised to 10, which is both stored and shown.
        enterNumber(R.id.row_max_video_duration, "5")
        assertEquals(10, settings.getInt("max_video_duration_sec", 0))
        assertEquals("10", text(R.id.tv_max_video_duration))

        // 999 is cut to 365. The toast gives the range 1 to 365.
        enterNumber(R.id.row_video_retention, "999")
        assertEquals(365, settings.getInt("video_retention_days", 0))
        assertEquals("365", text(R.id.tv_max_video_duration_label))
        assertEquals(app.getString(R.string.settings_video_retention_message, 1, 365), lastToast())
    }

    @Test
    fun choiceDialogsAndSwitchesWriteTheirOwnKeys() {
        // Position 2 of the stop-delay list stores 3 seconds, so the stored value is not the
        // position.
        choose(R.id.row_original_stop_delay, 2)
        assertEquals(3, settings.getInt("original_stop_delay_sec", -1))
        assertEquals(app.getString(R.string.seconds_suffix, 3), text(R.id.tv_original_stop_delay))
        // Position 1 stores 5 for scan_fps, while position 1 stores 1 for scan_engine. Each list
        // maps positions to its own values.
        choose(R.id.row_scan_fps, 1)
        assertEquals(5, settings.getInt("scan_fps", -1))
        assertEquals(app.getString(R.string.scan_fps_5), text(R.id.tv_scan_fps_value))
        choose(R.id.row_scan_engine, 1)
        assertEquals(1, settings.getInt("scan_engine", -1))
        assertEquals(app.getString(R.string.scan_engine_2), text(R.id.tv_scan_engine_value))

        // Each switch id is paired with the key it must write. The keys do not always follow the
        // ids, as switch_hlg_hdr writing tag_switch_enabled shows.
        val switches = mapOf(
            R.id.switch_scan_verify to "scan_verify_enabled", R.id.switch_1d_only to "barcode_1d_only",
            R.id.switch_voice_prompt to "voice_prompt_enabled", R.id.switch_photo_during_recording to "photo_during_recording",
            R.id.switch_video_watermark to "video_watermark", R.id.switch_record_audio to "record_audio",
            R.id.switch_hlg_hdr to "tag_switch_enabled", R.id.switch_save_to_gallery to "save_to_gallery",
            R.id.switch_loop_record to "loop_record", R.id.switch_builtin_compat_record to "builtin_compat_record")
        for ((id, key) in switches) {
            val s = view().findViewById<CompoundButton>(id)
            s.performClick()
            assertTrue(key, settings.contains(key))
            // The default passed is the opposite of the switch state, so the assertion passes only
            // if the key really holds the state shown.
            assertEquals(key, s.isChecked, settings.getBoolean(key, !s.isChecked))
        }
    }

    @Test
    fun sectionsAreHiddenWhileActivationIsNeeded() {
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.sec_scan).visibility)
        // commit writes synchronously. The pause and resume then give the screen a pass in which
        // to apply the restricted flag before the checks.
        app.getSharedPreferences("galneto_auth", 0).edit().putBoolean("auth_restricted", true).commit()
        controller.pause().resume()
        idle()
        // Every section must be GONE, including sec_scan, which was VISIBLE before the flag was
        // set.
        for (id in intArrayOf(R.id.sec_features, R.id.sec_storage, R.id.sec_record_basic, R.id.sec_record_audio,
                R.id.sec_record_limit, R.id.sec_scan, R.id.sec_theme, R.id.sec_about)) {
            assertEquals(View.GONE, view().findViewById<View>(id).visibility)
        }
    }
}
