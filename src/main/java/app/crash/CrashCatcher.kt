/*
 * Builds a text report for an uncaught exception, writes it to up to two files and the log, posts
 * it to a report server, then passes the exception on to the handler it replaced. State lives in
 * static volatile fields that must be set before a crash happens: without appContext nothing is
 * uploaded, and without previousHandler the exception goes no further. A SecurityException on a
 * thread whose name contains USBMonitor is logged and dropped, with no upload or handoff.
 */
package app.crash

import android.content.Context
import android.os.Build
import app.auth2.AuthManager
import com.miriza.sellerhelper.R
import logging.LogHolder
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃捕获：把崩溃信息写入日志文件并上传到远端。
 */
@Suppress("unused")
object CrashCatcher : Thread.UncaughtExceptionHandler {
    /** 主崩溃日志文件。 */
    @JvmField @Volatile var crashFile: File? = null
    /** 崩溃日志的副本。 */
    @JvmField @Volatile var crashFileBackup: File? = null
    @JvmField @Volatile var appContext: Context? = null
    /** 原来的默认 handler，崩溃处理完后交给它。 */
    @JvmField var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun uncaughtException(t: Thread, e: Throwable) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        pw.println("=== USB Cam Crash Log ===")
        pw.println("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())}")
        pw.println("Thread: ${t.name} (id=${t.id})")
        pw.println("Exception: ${e::class.java.name}")
        pw.println("Message: ${e.message}")
        pw.println()
        pw.println("Stack trace:")
        e.printStackTrace(pw)
        // Walks the cause chain until it reaches null, adding a header line and a trace for each
        // cause.
        var cause = e.cause
        while (cause != null) {
            pw.println()
            pw.println("Caused by: ${cause::class.java.name}: ${cause.message}")
            cause.printStackTrace(pw)
            cause = cause.cause
        }
        pw.println()
        pw.println("=== End ===")

        val log = sw.toString()
        // Each write is wrapped in runCatching so that a failing file or logger cannot stop the
        // later steps or the handoff. A null file field skips that write, and mkdirs creates any
        // missing parent folders first.
        runCatching { crashFile?.also { it.parentFile?.mkdirs() }?.let { it.writeText(log) } }
        runCatching { Logger.error("CrashCatcher.uncaught:${t.name}", log) }
        runCatching { crashFileBackup?.also { it.parentFile?.mkdirs() }?.let { it.writeText(log) } }
        // USBMonitor 线程的 SecurityException：只记录，不上传，也不交给原来的 handler。
        val isUsbMonitorSecEx = "USBMonitor" in t.name &&
            (e is SecurityException || e.cause is SecurityException)
        if (isUsbMonitorSecEx) {
            LogHolder.w("CrashCatcher", "Suppressed USBMonitor SecurityException: ${e.message}")
            return
        }
        // 上传崩溃日志，失败静默。The upload runs on its own thread, since the main thread may not
        // do network I/O, and is waited for before the handoff ends the process.
        val upload = Thread { runCatching { uploadCrash(crash = log, thread = t.name) } }
        upload.start()
        runCatching { upload.join() }
        // Reached even when the upload failed or the join was interrupted, because both are caught
        // above.
        previousHandler?.uncaughtException(t, e)
    }

    /** 把崩溃日志 POST 到远端。 */
    @JvmStatic
    fun uploadCrash(crash: String, thread: String) {
        val ctx = appContext ?: return
        // Both lookups are caught, so a failure only leaves user_id or machine_id empty instead of
        // aborting the report.
        val sn = runCatching { AuthManager.getOrderSn(ctx) }.getOrNull()
        val mid = runCatching { AuthManager.getMachineId(ctx) }.getOrNull()
        val params = buildMap {
            put("secret", "YOUR_CRASH_SECRET")
            put("crash", crash)
            put("brand", android.os.Build.BRAND ?: "")
            put("model", android.os.Build.MODEL ?: "")
            put("manufacturer", android.os.Build.MANUFACTURER ?: "")
            put("android", android.os.Build.VERSION.RELEASE ?: "")
            put("sdk", android.os.Build.VERSION.SDK_INT.toString())
            put("app_version","2.2.27(47)")
            put("user_id", sn ?: "")
            put("machine_id", mid ?: "")
            put("thread", thread)
            put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date()))
        }
        // Only values are URL-encoded; keys are used as written, since they are plain ASCII. For
        // example, a thread named "main" is sent as thread=main.
        val body = params.entries.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        val conn = (URL(ctx.getString(R.string.report_server_url) + "/api/crash.php").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            instanceFollowRedirects = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The length counts UTF-8 bytes, not characters, so each Chinese character in the crash
        // text adds three.
        conn.setRequestProperty("Content-Length", bytes.size.toString())
        try {
            conn.outputStream.use { it.write(bytes) }
            // The response is read and discarded only to complete the exchange, and any read error
            // is ignored. A write error propagates to the runCatching around the upload thread.
            runCatching { conn.inputStream.use { it.readBytes() } }
        } finally {
            runCatching { conn.disconnect() }
        }
    }
}
