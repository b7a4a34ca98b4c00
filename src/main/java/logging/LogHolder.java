/*
 * Exposes the crash logger's order-code pattern, throwable formatting and warning logging through
 * static members. Both fields point to the same ErrorLogger, built once when the class loads.
 */
package logging;

import app.crash.Logger;
import text.ErrorLogger;

/** The log holder the tree reads under several packages: app.crash.Logger's code Regex, its throwable text and a warning line. */
public final class LogHolder {
    /** Logger's order-code pattern (Logger.CODE_PATTERN) as a Regex; read only. */
    public static final ErrorLogger logger = new ErrorLogger(Logger.CODE_PATTERN);
    /** The same Regex, under the name ScanAndAuthHandler reads. */
    public static final n3.e_2 pattern = logger;

    private LogHolder() {
    }

    /** Full stack trace text of t, as Logger writes it. */
    public static String describe(Throwable t) {
        return Logger.ThrowableFormatter.format(t);
    }

    /**
     * Gives the same output as describe, since both delegate to the same formatter.
     */
    public static String stackTrace(Throwable t) {
        return Logger.ThrowableFormatter.format(t);
    }

    /** A warning line in Logger's file (CrashCatcher). */
    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }
}
