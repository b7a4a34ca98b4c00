/*
 * Loads a font resource, either from the cache only or through ResourcesCompat with an optional
 * callback.
 */
package q0;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

/** androidx.core's ResourcesCompat under its short name. */
public final class k_2 {
    private k_2() {}

    /**
     * loadFont(context, id, value, style, callback, handler null, isRequestFromLayoutInflator,
     * isCachedOnly): the cached font only when isCachedOnly, else the font, loaded through callback
     * when one is given.
     */
    public static Typeface b(Context context, int id, TypedValue value, int style, b_2 callback,
            boolean isRequestFromLayoutInflator, boolean isCachedOnly) {
        // A cache-only request never loads anything: getCachedFont returns null when the font is
        // not already cached, and the callback is not called.
        if (isCachedOnly) {
            return ResourcesCompat.getCachedFont(context, id);
        }
        // When a callback is given, the typeface also reaches b_2.i, or the failure reaches b_2.h.
        return ResourcesCompat.getFont(context, id, value, style, callback);
    }
}
