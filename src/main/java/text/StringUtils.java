/*
 * Static wrappers over Kotlin string functions, adding null handling and defaults where the Kotlin
 * call alone would not cover them.
 */
package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt under the readable names the tree calls. truncate/take take the length
 * first (take(s, n) with its arguments swapped).
 */
public final class StringUtils {
    private StringUtils() {}

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static boolean isNullOrBlank(CharSequence s) {
        // The null check comes first, because StringsKt.isBlank requires a non-null value.
        return s == null || StringsKt.isBlank(s);
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    /** take(s, n) */
    public static String truncate(int n, String s) {
        // Same as take; for example truncate(2, "abc") gives "ab".
        return StringsKt.take(s, n);
    }

    /** take(s, n) */
    public static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static String removePrefix(String s, CharSequence prefix) {
        // Returns s unchanged when it does not start with prefix.
        return StringsKt.removePrefix(s, prefix);
    }

    /** split(s, delimiters) with ignoreCase false and no limit. */
    public static List<String> split(CharSequence s, String[] delimiters) {
        // Empty pieces are kept, so splitting "a,,b" on "," gives ["a", "", "b"].
        return StringsKt.split(s, delimiters, false, 0);
    }

    /** s, or missing when s is null. */
    public static String orDefault(String s, String missing) {
        return s != null ? s : missing;
    }

    /** substringAfterLast(s, '.', missing): the simple class name of a qualified one. */
    public static String simpleName(String s, String missing) {
        // With no dot in s the result is missing, not s: simpleName("a.b.C", "?") gives "C", but
        // simpleName("C", "?") gives "?".
        return StringsKt.substringAfterLast(s, '.', missing);
    }

    /** s with prefix in front, unless it already starts with it. */
    public static String withPrefix(String s, String prefix) {
        // The test is case-sensitive, so withPrefix("Http", "http") gives "httpHttp".
        return StringsKt.startsWith(s, prefix, false) ? s : prefix + s;
    }

    /** indexOf(s, other, startIndex, ignoreCase); mask 4 leaves ignoreCase at its default, false. */
    public static int indexOf(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        // indexOf("abcAbc", "A", 0, true, 0) gives 0, but with mask 4 the search is case-sensitive
        // and gives 3.
        return StringsKt.indexOf(s, other, startIndex, (mask & 4) == 0 && ignoreCase);
    }

    /** CharSequence.regionMatches(thisOffset, other, otherOffset, length, ignoreCase) */
    public static boolean regionMatches(CharSequence s, int thisOffset, CharSequence other, int otherOffset,
            int length, boolean ignoreCase) {
        // Returns false rather than throwing when either range runs past the end of its sequence.
        return StringsKt.regionMatches(s, thisOffset, other, otherOffset, length, ignoreCase);
    }
}
