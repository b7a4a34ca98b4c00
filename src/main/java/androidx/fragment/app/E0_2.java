package androidx.fragment.app;

import android.content.Context;

/**
 * Helpers the app's code calls (this is not a fragment-library class): a prefs
 * getInt, and string concatenations.
 */
public final class E0_2 {
    private E0_2() {}

    /** context.getSharedPreferences(name, mode).getInt(key, defaultValue) */
    public static int c(Context context, String name, int mode, String key, int defaultValue) {
        return context.getSharedPreferences(name, mode).getInt(key, defaultValue);
    }

    /** prefix + value */
    public static String j(int value, String prefix) {
        return prefix + value;
    }

    /** s1 + a + s2 + b */
    public static String k(int a, String s1, int b, String s2) {
        return s1 + a + s2 + b;
    }

    /** sb.append(value).append(suffix).toString() */
    public static String m(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
