/*
 * Sends every entry both to logcat and to an append-only file, as one JSON object per line, and
 * rotates the file once it passes the size limit. All the short-named entry points call write with
 * a level letter, a tag and a where string; when the caller gives no where, it is taken from the
 * call stack. ensureFile finds the file location the first time it is needed and copies it into
 * all five public file fields. One lock serialises rotation, appends and the shared date
 * formatter.
 */
package app.crash

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 调试日志：每条一行 JSON（time、level、tag、where、message、thread），写入 logDir 下的
 * debug-log.ndjson，设置页的"发送日志"上传的就是这个文件。超过 [MAX_BYTES] 时改名为 .1 重新开始。
 * 任何失败都在这里吞掉，不会抛给调用方。单号、文件名、路径用 maskCode 等打码后再写。
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
object Logger {
    const val FILE_NAME = "debug-log.ndjson"
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. The size is checked before each append, so a file can
     * exceed this by one line before it rotates.
     */
    const val MAX_BYTES = 2L * 1024 * 1024
    /** 单号样式的字母数字串，sanitize 按它打码；LogHolder 的 Regex 也用它。 */
    const val CODE_PATTERN = "[A-Za-z0-9]{4,}"
    private val CODE_RUN = Regex(CODE_PATTERN)

    /** 日志目录（外部 files 目录，没有时用内部 files 目录）；第一次写日志时按应用上下文确定。 */
    @JvmField @Volatile var logDir: File? = null
    /** 当前日志文件 logDir/debug-log.ndjson。 */
    @JvmField @Volatile var logFile: File? = null
    // Older names for the same two values, still read across the tree.
    @JvmField @Volatile var logDirectory: File? = null
    @JvmField @Volatile var file: File? = null
    @JvmField @Volatile var LOG_FILE: File? = null

    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside synchronized(lock) in
     * write.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // ---- 写日志 ----

    @JvmStatic fun d(tag: String, where: String, msg: String) = write("D", tag, where, msg)
    @JvmStatic fun d(tag: String, msg: String) = write("D", tag, caller(), msg)
    @JvmStatic fun d(msg: String) = write("D", "APP", caller(), msg)
    @JvmStatic fun d(msg: String, fields: Map<String, Any?>) = write("D", "APP", caller(), withFields(msg, fields))

    @JvmStatic fun debug(tag: String, where: String, msg: String) = write("D", tag, where, msg)
    @JvmStatic fun debug(msg: String) = write("D", "APP", caller(), msg)
    @JvmStatic fun debug(msg: String, fields: Map<String, Any?>) = write("D", "APP", caller(), withFields(msg, fields))

    @JvmStatic fun log(tag: String, where: String, msg: String) = write("D", tag, where, msg)
    @JvmStatic fun log(msg: String) = write("D", "APP", caller(), msg)

    @JvmStatic fun logD(tag: String, where: String, msg: String) = write("D", tag, where, msg)

    @JvmStatic fun logEvent(tag: String, where: String, msg: String) = write("I", tag, where, msg)

    @JvmStatic fun i(msg: String) = write("I", "APP", caller(), msg)
    @JvmStatic fun i(msg: String, fields: Map<String, Any?>) = write("I", "APP", caller(), withFields(msg, fields))

    @JvmStatic fun warn(tag: String, where: String, msg: String) = write("W", tag, where, msg)
    @JvmStatic fun w(tag: String, msg: String) = write("W", tag, caller(), msg)
    @JvmStatic fun w(tag: String, msg: String, t: Throwable?) =
        write("W", tag, caller(), if (t == null) msg else msg + "\n" + ThrowableFormatter.format(t))
    @JvmStatic fun w(msg: String, fields: Map<String, Any?>) = write("W", "APP", caller(), withFields(msg, fields))

    @JvmStatic fun e(msg: String, fields: Map<String, Any?>) = write("E", "APP", caller(), withFields(msg, fields))

    /** 崩溃：where 是崩溃位置，text 是完整的崩溃报告。 */
    @JvmStatic fun error(where: String, text: String) = write("E", "CRASH", where, text)

    // ---- 打码：日志里不出现完整单号 ----

    /** 单号打码：长的留前 2 后 4 位，5..9 位留后 2 位，更短的全打码；空为 "-"。例：SF1234567890 → SF******7890。 */
    @JvmStatic
    fun maskCode(code: String?): String {
        val s = code?.trim()
        if (s.isNullOrEmpty()) return "-"
        // Example: "AB12345" has 7 characters, so head is 0, tail is 2 and five stars give
        // "*****45"; "AB12" gives "****". The input is trimmed first, so a code of only spaces
        // also gives "-".
        val head = if (s.length >= 10) 2 else 0
        val tail = if (s.length >= 10) 4 else if (s.length >= 5) 2 else 0
        return s.take(head) + "*".repeat(s.length - head - tail) + s.takeLast(tail)
    }

    /** 文本里每段单号样式的字母数字串都打码，其余照留。例：(1)SF1234567890.mp4 → (1)SF******7890.mp4。 */
    @JvmStatic
    fun sanitize(text: String?): String =
        if (text.isNullOrEmpty()) "-" else CODE_RUN.replace(text) { maskCode(it.value) }

    /** 路径只留打码后的文件名。 */
    @JvmStatic
    fun formatPath(path: String?): String =
        if (path.isNullOrEmpty()) "-" else ".../" + sanitize(File(path).name)

    /**
     * redact keeps only the last path segment: "/sdcard/DCIM/SF1234567890.mp4" becomes
     * ".../SF******7890.mp4".
     */
    @JvmStatic fun redact(path: String?): String = formatPath(path)
    /**
     * formatName masks every run of four or more letters or digits, so plain words are masked too
     * ("video" becomes "***eo"), while a three-character run such as "mp4" is left as it is.
     */
    @JvmStatic fun formatName(name: String?): String = sanitize(name)
    @JvmStatic fun formatCode(code: String?): String = maskCode(code)
    @JvmStatic fun orderTag(order: String?): String = maskCode(order)

    /** 异常的文字（ThrowableFormatter.format）。 */
    @JvmStatic fun describe(t: Throwable?): String = ThrowableFormatter.format(t)

    /** 异常的文字：完整堆栈（含 cause），截到 4000 字符。 */
    object ThrowableFormatter {
        // If building the stack text itself throws, the plain toString() is used instead.
        @JvmStatic
        fun format(t: Throwable?): String =
            if (t == null) "null" else runCatching { t.stackTraceToString().trimEnd().take(4000) }.getOrDefault(t.toString())
    }

    // ---- 内部 ----

    private fun withFields(msg: String, fields: Map<String, Any?>): String =
        if (fields.isEmpty()) msg else "$msg $fields"

    /** 调用方 "类名.方法名"，给没有传 where 的写法用。 */
    private fun caller(): String = try {
        // The first frame belongs to caller() itself, so frames of Logger and of any class ending
        // in .LogHolder are skipped to reach the real call site. A nested class keeps its $ part,
        // for example "MainActivity$1.onClick".
        val frame = Throwable().stackTrace.firstOrNull { it.className != Logger::class.java.name && !it.className.endsWith(".LogHolder") }
        if (frame == null) "-" else frame.className.substringAfterLast('.') + "." + frame.methodName
    } catch (t: Throwable) {
        "-"
    }

    private fun write(level: String, tag: String, where: String, msg: String) {
        try {
            // Logcat is written outside the lock and inside its own runCatching, so a logcat
            // failure still lets the line reach the file.
            runCatching { Log.println(priority(level), tag, "$where: $msg") }
            synchronized(lock) {
                // With no directory available the entry goes only to logcat. This return leaves
                // write from inside the inline synchronized block.
                val f = ensureFile() ?: return
                // JSONObject escapes newlines in values, so a multi-line stack trace still takes
                // up one line of the file.
                val line = JSONObject()
                    .put("time", timeFormat.format(Date()))
                    .put("level", level)
                    .put("tag", tag)
                    .put("where", where)
                    .put("message", msg)
                    .put("thread", Thread.currentThread().name)
                    .toString() + "\n"
                // Past the size limit the file becomes debug-log.ndjson.1, replacing the older one.
                if (f.length() > MAX_BYTES) {
                    val old = File(f.path + ".1")
                    // The old .1 file is deleted first because File.renameTo onto an existing file
                    // is not guaranteed to replace it. After the rename, the append below creates
                    // a new empty file at f.
                    old.delete()
                    f.renameTo(old)
                }
                FileOutputStream(f, true).use { it.write(line.toByteArray(Charsets.UTF_8)) }
            }
        } catch (t: Throwable) {
            // A log write never reaches the caller.
        }
    }

    /** 用已设置的 logFile 或 logDir；都没有时取应用上下文的 files 目录（外部优先）；都取不到时不写。 */
    private fun ensureFile(): File? {
        // logFile is kept when logDir is unset or is its parent directory. If logDir names another
        // directory, logFile is rebuilt inside logDir.
        var dir = logDir
        var f = logFile
        if (f != null && (dir == null || f.parentFile == dir)) {
            dir = f.parentFile
        } else {
            if (dir == null) {
                val ctx = currentApplication() ?: return null
                dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir ?: return null
            }
            f = File(dir, FILE_NAME)
        }
        // All five public fields are rewritten on every write, so after a write the older names
        // match the current directory and file.
        logDir = dir
        logFile = f
        logDirectory = dir
        file = f
        LOG_FILE = f
        f.parentFile?.mkdirs()
        return f
    }

    /** 当前进程的 Application（ActivityThread.currentApplication），不需要另外初始化。 */
    private fun currentApplication(): Context? = runCatching {
        // currentApplication yields null before the application exists or off Android, and any
        // reflection failure also gives null. In either case nothing is written to the file.
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()

    private fun priority(level: String): Int = when (level) {
        "I" -> Log.INFO
        "W" -> Log.WARN
        "E" -> Log.ERROR
        else -> Log.DEBUG
    }
}
