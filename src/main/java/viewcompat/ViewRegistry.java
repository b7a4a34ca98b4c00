package viewcompat;

import android.view.View;

import java.util.WeakHashMap;

/** The static per-view map of androidx.core's ViewCompat (z0.H_2.a), under its readable names. */
public final class ViewRegistry {
    public static final WeakHashMap<View, Object> viewMap = z0.H_2.a;
    public static final WeakHashMap<View, Object> views = z0.H_2.a;

    private ViewRegistry() {}
}
