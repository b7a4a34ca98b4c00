/*
 * Drives BuiltInCameraActivity under Robolectric in two cases. When activated, a photo click and a
 * start-stop recording must each leave a non-empty file under CameraUiUtils.getMediaDir, a toast
 * naming that file and one ExpressRepository row. When not activated, both buttons must only raise
 * dialogs. Results arrive late, so settle polls a condition while draining the main looper rather
 * than asserting at once.
 */
package com.miriza.sellerhelper.ui.camera

import app.auth2.activateForTest
import android.Manifest
import android.content.Intent
import android.os.Looper
import app.camera.util.CameraUiUtils
import app.express.ExpressRepository
import com.miriza.sellerhelper.R
import com.miriza.sellerhelper.ui.auth.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BuiltInCameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun activate() {
        activateForTest(app)
    }

    /**
     * Runs the tasks queued on the main looper, so UI updates posted by the activity are applied
     * before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for work on the activity's executor and the main looper. */
    private fun settle(until: () -> Boolean) {
        // Gives up after 10 000 ms without failing; the asserts that follow then report what never
        // happened.
        val end = System.currentTimeMillis() + 10000
        // Each round checks until() first, then sleeps 50 ms and drains the looper, so a condition
        // met on the fourth check returns about 150 ms in.
        while (!until() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        idle()
    }

    /**
     * Null until a toast whose view is a TextView has been shown, which is why the photo step
     * waits on a non-null value.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text?.toString()

    private fun files(ext: String) =
        CameraUiUtils.getMediaDir(app).walkTopDown().filter { it.isFile && it.name.endsWith(ext) }.toList()

    @Test
    fun activatedPhotoAndRecordingWriteFilesAndRowsThenClose() {
        // Done first so every click below runs as activated; the second test leaves this out and
        // gets the prompts instead.
        activate()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The screen is entered from the launcher.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .map { it.activityInfo.name }.single { it.endsWith("BuiltInCameraActivity") }
        val controller = Robolectric.buildActivity(BuiltInCameraActivity::class.java,
            Intent(Intent.ACTION_MAIN).setClassName(app, launcher)).setup()
        val activity = controller.get()
        idle()
        assertNotNull("use cases bound", activity.cameraHolder)

        activity.findViewById<android.view.View>(R.id.btnPhoto).performClick()
        settle { files(".jpg").isNotEmpty() && toast() != null }
        val jpg = files(".jpg").single()
        assertTrue(jpg.length() > 0)
        assertEquals(app.getString(R.string.msg_photo_saved, jpg.name), toast())

        activity.findViewById<android.view.View>(R.id.btnRecord).performClick()
        settle { activity.recordDot.visibility == android.view.View.VISIBLE }
        assertNotNull(activity.recordingSession)
        // Lets the recording run 500 ms of wall-clock time before the second click stops it.
        Thread.sleep(500)
        activity.findViewById<android.view.View>(R.id.btnRecord).performClick()
        settle { activity.recordingSession == null }
        val mp4 = files(".mp4").single()
        assertTrue(mp4.length() > 0)
        assertEquals(app.getString(R.string.msg_video_saved, mp4.name), toast())

        // Waits for exactly two rows, one per capture, before reading them.
        settle { ExpressRepository.queryRecords(app, null, -1, null).size == 2 }
        val rows = ExpressRepository.queryRecords(app, null, -1, null)
        // The photo's path and the video's path are both stored in videoPath; comparing sets
        // ignores row order.
        assertEquals(setOf(jpg.absolutePath, mp4.absolutePath), rows.map { it.videoPath }.toSet())
        assertTrue(rows.all { it.camera == "内置相机" })

        activity.findViewById<android.view.View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun notActivatedPhotoAndRecordShowTheActivationPromptAndWriteNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(BuiltInCameraActivity::class.java).setup()
        val activity = controller.get()
        idle()
        activity.findViewById<android.view.View>(R.id.btnPhoto).performClick()
        activity.findViewById<android.view.View>(R.id.btnRecord).performClick()
        // A fixed wait rather than settle, since success here means nothing appears.
        Thread.sleep(300)
        idle()
        assertNull(activity.recordingSession)
        assertTrue(files(".jpg").isEmpty() && files(".mp4").isEmpty())
        // Every dialog shown during the test counts, so two means each click raised its own
        // prompt.
        assertEquals("one prompt per button", 2, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("manage_mode", false))
        controller.pause().stop().destroy()
    }
}
