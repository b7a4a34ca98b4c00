/*
 * Static shortcuts to Kotlin's String comparisons.
 */
package n3;

import kotlin.text.StringsKt;

/** The String overloads of kotlin.text.StringsKt under their short names. */
public final class n_2 {
    private n_2() {}

    /** endsWith(s, suffix, ignoreCase) */
    public static boolean A(String s, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(s, suffix, ignoreCase);
    }

    /** equals(a, b, ignoreCase = true) */
    public static boolean B(String a, String b) {
        // Case-insensitive equality that also accepts nulls: B("MP4", "mp4") and B(null, null) are
        // both true, and B(null, "a") is false.
        return StringsKt.equals(a, b, true);
    }
}
