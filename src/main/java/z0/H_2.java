package z0;

import android.view.View;

import java.util.WeakHashMap;

/**
 * The static per-view map of androidx.core's ViewCompat, under its shrunk name; callers only read
 * it, which made sure ViewCompat was loaded before the listener was set.
 */
public final class H_2 {
    public static final WeakHashMap<View, Object> a = new WeakHashMap<>();

    private H_2() {}
}
