/*
 * Static logging helpers. debug and log cut the tag, check the level, and only then write. error
 * always writes, without a level check.
 */
package app.logging;

import android.util.Log;

/**
 * The camera library's log helper: tags longer than the 23-character platform limit are cut, and
 * levels follow android.util.Log (2 VERBOSE ... 6 ERROR).
 */
public final class AppLogger {
    private static final int MAX_TAG_LENGTH = 23;

    private AppLogger() {}

    /**
     * A 30-character tag keeps its first 23 characters; a tag of 23 characters or fewer is
     * returned unchanged.
     */
    public static String tagFor(String tag) {
        return tag.length() <= MAX_TAG_LENGTH ? tag : tag.substring(0, MAX_TAG_LENGTH);
    }

    /**
     * Swaps the argument order into Log.isLoggable(tag, level).
     */
    public static boolean isLoggable(int level, String tag) {
        return Log.isLoggable(tag, level);
    }

    public static void debug(String tag, String message) {
        // The tag is cut before the check because older platform versions throw from
        // Log.isLoggable for tags over 23 characters.
        String t = tagFor(tag);
        if (isLoggable(Log.DEBUG, t)) {
            Log.d(t, message);
        }
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tagFor(tag), message, error);
    }
}
