/*
 * Robolectric tests for the app's crash handler and its debug-log upload, run through full
 * MainActivity starts. Before each test the app is activated and the handler, the logger paths and
 * related static state are reset, so each test behaves like a fresh process. A ReportServer, bound
 * to the port of report_server_url, saves what it receives under a temporary directory: crash
 * reports in a crash folder and log uploads in a logs folder. Tests check both the files the app
 * writes and what arrives at the server.
 */
package app.crash

import app.auth2.activateForTest
import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.auth2.AuthManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miriza.sellerhelper.MainActivity
import com.miriza.sellerhelper.R
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import server.ReportServer
import java.io.File
import java.net.BindException
import java.net.URI
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CrashAndLogReportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets a new temporary directory, so files received in one test never show
     * up in another.
     */
    private val dir: File = Files.createTempDirectory("report").toFile()
    private var server: ReportServer? = null
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun activate() {
        activateForTest(app)
        // The permissions are granted up front so the activity starts with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each test is a fresh process for the app: its per-run state starts over.
        CrashCatcher.previousHandler = null
        // Clearing the default handler means the identity check in
        // crashIsWrittenAndSentOnTheNextStart can only pass if this start installed CrashCatcher.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Cleared so that Logger resolves its directory and file again for this run.
        Logger.logDir = null
        Logger.logFile = null
        D.j_2.b = true
    }

    @After
    fun tearDown() {
        // Safe calls are used because a test may end before any activity was built.
        controller?.pause()?.stop()?.destroy()
        server?.stop()
    }

    private fun startServer() {
        val port = URI(app.getString(R.string.report_server_url)).port
        // Up to 30 tries, a second apart. If every bind fails, server stays null and the test
        // fails later on the missing upload.
        for (attempt in 1..30) { // other runs may hold the port for a moment
            try { server = ReportServer(port, dir).also { it.start() }; return } catch (e: BindException) { Thread.sleep(1000) }
        }
    }

    private fun start(): MainActivity {
        // Destroying the previous activity first makes a second call act as an app restart.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    private fun idleUntil(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        // Posted results run only when the main looper is idled. After 15 s it gives up silently
        // and leaves the assertion that follows to fail.
        while (!cond() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Null when no toast has been shown; otherwise the text of the latest one.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.let { (it as TextView).text.toString() }

    @Test
    fun crashIsWrittenAndSentOnTheNextStart() {
        start()
        val crashFile = File(app.getExternalFilesDir(null), "crash-log.txt")
        // === checks for the very CrashCatcher object, not an equal one.
        assertTrue("the app installs its crash handler", Thread.getDefaultUncaughtExceptionHandler() === CrashCatcher)
        // The report server is down at the crash, so the report waits for the next start.
        CrashCatcher.uncaughtException(Thread("worker"), IllegalStateException("boom", RuntimeException("root")))
        // The crash file is read straight after the handler call, so the handler must write it
        // before returning.
        val text = crashFile.readText()
        // The cause must appear in the "Caused by:" form that printStackTrace uses.
        assertTrue(text, text.contains("IllegalStateException") && text.contains("Caused by: java.lang.RuntimeException: root"))
        // The debug log holds one JSON object per line.
        val logged = File(app.getExternalFilesDir(null), Logger.FILE_NAME).readLines().map { JSONObject(it) }
        assertTrue("the crash is in the debug log", logged.any { it.getString("level") == "E" && it.getString("message").contains("boom") })

        // The server comes up only after the crash, so the first start could not send and the
        // report had to wait.
        startServer()
        start()
        // The crash file is removed once it is sent, so its absence is the signal that the upload
        // finished.
        idleUntil { !crashFile.exists() }
        assertFalse("sent, then removed", crashFile.exists())
        // single() also checks that exactly one report arrived.
        val sent = JSONObject(File(dir, "crash").listFiles()!!.single().readText())
        assertTrue(sent.getString("crash").contains("boom"))
        // SN1 is the order number that activateForTest stores.
        assertEquals("SN1", sent.getString("user_id"))
        assertEquals(AuthManager.getMachineId(app), sent.getString("machine_id"))
    }

    @Test
    fun debugLogIsUploadedOncePerRun() {
        startServer()
        val a = start()
        // Shows the settings tab so settingsFragment has a view to click in.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        shadowOf(Looper.getMainLooper()).idle()
        // maskCode keeps the first two and last four characters: SF1234567890 becomes
        // SF******7890, which the uploaded body must contain.
        Logger.debug("TEST", "CrashAndLogReportTest", "order " + Logger.maskCode("SF1234567890") + " scanned")
        val row = a.settingsFragment.requireView().findViewById<View>(R.id.row_scan_history)

        // Clicking this row sends the debug log, as the toast and the server files below show.
        row.performClick()
        idleUntil { toast() == "日志已发送" }
        assertEquals("日志已发送", toast())
        val logs = File(dir, "logs").listFiles()!!
        // One upload leaves an .ndjson body and a .json metadata file.
        val body = logs.single { it.name.endsWith(".ndjson") }.readText()
        assertTrue(body, body.contains("order SF******7890 scanned"))
        val meta = JSONObject(logs.single { it.name.endsWith(".json") }.readText())
        // The metadata carries the stored order number.
        assertEquals("SN1", meta.getString("code"))

        row.performClick()
        idleUntil { toast() == "本次已发送过日志" }
        assertEquals("本次已发送过日志", toast())
        // There are still two files after the second click, so the second request sent nothing.
        assertEquals("one upload per run", 2, File(dir, "logs").listFiles()!!.size)
    }
}
