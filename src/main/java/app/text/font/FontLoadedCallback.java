/*
 * Passes font load outcomes on to the F1.c_2 held in fontRequest.target. On success or failure it
 * calls l with a typeface and, when l returns true, calls j(false).
 */
package app.text.font;

import app.camera.TaggedHandler;

import D.j_2;

import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FontLoadedCallback extends j_2 {
    public final Typeface typeface;
    public final TaggedHandler fontRequest;

    /**
     * While false, both callbacks reach the helper; once true, they do nothing.
     */
    public boolean fontLoadFailed;

    public FontLoadedCallback(@NonNull final TaggedHandler fontRequest,
                       @Nullable final Typeface typeface) {
        this.typeface = typeface;
        this.fontRequest = fontRequest;
    }

    @Override
    public final void y(@Nullable final Typeface typeface, final boolean isCached) {
        if (!fontLoadFailed) {
            // fontRequest.target must be an F1.c_2, or the cast throws.
            final F1.c_2 helper = (F1.c_2) fontRequest.target;
            if (helper.l(typeface)) {
                helper.j(false);
            }
        }
    }

    /**
     * On failure it passes the typeface given at construction instead of a loaded one, and ignores
     * reason.
     */
    @Override
    public final void x(final int reason) {
        if (!fontLoadFailed) {
            F1.c_2 helper = (F1.c_2) fontRequest.target;
            if (helper.l(typeface)) {
                helper.j(false);
            }
        }
    }
}
