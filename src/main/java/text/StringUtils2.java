package text;

import kotlin.text.StringsKt;

/** The String overloads of kotlin.text.StringsKt (startsWith, endsWith, replace, regionMatches). */
public final class StringUtils2 {
    private StringUtils2() {}

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(s, suffix, ignoreCase);
    }

    /** replace(s, old, new) with ignoreCase false. */
    public static String replace(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    /** other.regionMatches(thisOffset, s, otherOffset, length, ignoreCase), arguments reordered. */
    public static boolean regionMatches(int thisOffset, int otherOffset, int length, String s, String other,
            boolean ignoreCase) {
        return StringsKt.regionMatches(s, thisOffset, other, otherOffset, length, ignoreCase);
    }
}
