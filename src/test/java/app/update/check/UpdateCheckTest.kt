/*
 * Runs the update check from the settings tab against a local ReportServer that serves files from
 * a temporary directory's www folder. publish writes an APK and an update.json that names its
 * version and relative url. A click on the update-check row then starts the check, and the tests
 * poll the main looper until a dialog, a started activity or a toast appears. The newer-version
 * case walks through the offer dialog, the cancelable download dialog and the installer intent,
 * then compares the saved file's bytes. The other case covers an up-to-date version and an
 * unreachable server.
 */
package app.update.check

import app.auth2.activateForTest
import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ReportServer
import java.io.File
import java.net.BindException
import java.net.URI
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("report").toFile()
    private var server: ReportServer? = null
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startOnTheSettingsTab() {
        // The server must listen on the port written in report_server_url, because that string is
        // where the check sends its request.
        val port = URI(app.getString(R.string.report_server_url)).port
        for (attempt in 1..30) { // other runs may hold the port for a moment
            // There are up to 30 tries, a second apart. If all fail, server stays null and the
            // server?.stop() calls skip it.
            try { server = ReportServer(port, dir).also { it.start() }; break } catch (e: BindException) { Thread.sleep(1000) }
        }
        activateForTest(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // PendingInstall.file is static state. Clearing it keeps a file left by an earlier test
        // from breaking the null check at the end.
        PendingInstall.file = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server?.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleUntil(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!cond() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
    }

    private fun publish(versionCode: Long, apk: ByteArray) {
        File(dir, "www").mkdirs()
        File(dir, "www/app.apk").writeBytes(apk)
        // url is the relative app.apk, served beside update.json. The tests treat versionCode 1000
        // as newer than the app and 1 as not newer.
        File(dir, "www/update.json").writeText("""{"versionCode":$versionCode,"versionName":"9.9","url":"app.apk","mandatory":false,"notes":"new"}""")
    }

    private fun checkForUpdate() {
        controller.get().settingsFragment.requireView().findViewById<View>(R.id.row_update_check).performClick()
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.let { (it as TextView).text.toString() }

    @Test
    fun newerVersionIsDownloadedAndOfferedForInstall() {
        // 100,000 bytes of a repeating pattern, so any truncated or reordered download fails
        // assertArrayEquals.
        val apk = ByteArray(100_000) { it.toByte() }
        publish(1000, apk)
        // Install permission is granted up front, since the test expects the installer intent to
        // follow the download directly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkForUpdate()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a new dialog replaces the offer, namely the download dialog that must be
        // cancelable for an optional update.
        idleUntil { ShadowDialog.getLatestDialog() !== offer }
        assertTrue("an optional update's download can be dismissed", shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }

        val install = shadowOf(app).nextStartedActivity
        assertNotNull("the installer is offered", install)
        assertEquals("android.intent.action.VIEW", install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved in PendingInstall.downloadDir under a name built from the version code:
        // update-1000.apk.
        val saved = File(PendingInstall.downloadDir, "update-1000.apk")
        assertArrayEquals(apk, saved.readBytes())
    }

    @Test
    fun noNewerVersionOrNoServerOnlySaysSo() {
        publish(1, ByteArray(10))
        checkForUpdate()
        idleUntil { toast() == "已是最新版本" }
        assertEquals("已是最新版本", toast())

        // With the server stopped, the second check cannot connect. The failure toast must appear,
        // and PendingInstall.file must stay null.
        server?.stop()
        checkForUpdate()
        idleUntil { toast()?.startsWith("检查更新失败") == true }
        assertTrue(toast(), toast()!!.startsWith("检查更新失败"))
        assertEquals(null, PendingInstall.file)
    }
}
