package viewcompat;

import android.view.View;

import java.util.WeakHashMap;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

/** androidx.core's ViewCompat.setOnApplyWindowInsetsListener, and the static map callers read first. */
public final class ContentSender {
    public static final WeakHashMap<View, Object> tags = z0.H_2.a;

    private ContentSender() {}

    public static void attachListener(View view, OnApplyWindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }
}
