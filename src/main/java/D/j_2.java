/*
 * Static helpers clamp ints and longs and build one-element lists, a process-wide flag sits beside
 * them, and two abstract font callbacks are left for subclasses.
 */
package D;

import android.graphics.Typeface;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * One short name over several things: kotlin.ranges coerceIn (d, e) and listOf (w); the app's
 * "debug log may still be sent this run" flag (b, true until the one upload clears it); and the
 * base of the font callbacks in app.text.font (Material's TextAppearanceFontCallback: y is
 * onFontRetrieved, x onFontRetrievalFailed).
 */
public abstract class j_2 {
    /** Log upload still allowed in this process; ClickActionListener clears it after one upload. */
    public static boolean b = true;

    /** value.coerceIn(min, max) */
    public static int d(int value, int min, int max) {
        // Out-of-range values snap to the nearer bound: d(15, 0, 10) gives 10 and d(-3, 0, 10)
        // gives 0; a min above max throws IllegalArgumentException.
        return RangesKt.coerceIn(value, min, max);
    }

    /** value.coerceIn(min, max) */
    public static long e(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** listOf(element) */
    public static <T> List<T> w(T element) {
        // The list holds exactly one element and cannot be modified.
        return CollectionsKt.listOf(element);
    }

    /** onFontRetrievalFailed(reason) */
    public abstract void x(int reason);

    /** onFontRetrieved(typeface, fontResolvedSynchronously) */
    public abstract void y(Typeface typeface, boolean fontResolvedSynchronously);
}
