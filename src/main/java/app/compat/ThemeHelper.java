package app.compat;

import androidx.appcompat.app.AppCompatDelegate;

/** AppCompatDelegate.setDefaultNightMode (1 = MODE_NIGHT_NO, 2 = MODE_NIGHT_YES). */
public final class ThemeHelper {
    private ThemeHelper() {}

    public static void setNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static void applyNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
