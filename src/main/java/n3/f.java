/*
 * Static shortcuts to Kotlin's CharSequence and String helpers.
 */
package n3;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under its short name. */
public final class f {
    private f() {}

    /** isBlank */
    public static boolean K(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /** take(s, n), arguments swapped */
    public static String P(int n, String s) {
        // Returns the first n characters, or the whole string when it is shorter. P(3, "abcdef")
        // gives "abc", and a negative n throws.
        return StringsKt.take(s, n);
    }

    /** trim */
    public static CharSequence Q(CharSequence s) {
        return StringsKt.trim(s);
    }
}
