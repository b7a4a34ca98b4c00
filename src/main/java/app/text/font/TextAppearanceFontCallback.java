/*
 * Receives the outcome of the font request started by TextAppearance.fetchFont, stores it in the
 * TextAppearance, and forwards it to the wrapped j_2.
 */
package app.text.font;

import D.j_2;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

public final class TextAppearanceFontCallback extends q0.b_2 {
    public final TextAppearance textAppearance;

    public final j_2 callback;

    public TextAppearanceFontCallback(@NonNull final TextAppearance textAppearance,
                               @NonNull final j_2 callback) {
        this.textAppearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void i(@NonNull final Typeface font) {
        // Applies textStyle to the loaded font, so a regular font with textStyle BOLD is stored as
        // bold. isCached false marks the result as freshly loaded.
        textAppearance.typeface = Typeface.create(font, textAppearance.textStyle);
        textAppearance.fontLoaded = true;

        final Typeface resolved = textAppearance.typeface;
        callback.y(resolved, false);
    }

    @Override
    public final void h(final int reason) {
        // Marked loaded even on failure, so later calls stop retrying and keep the fallback
        // typeface.
        textAppearance.fontLoaded = true;

        callback.x(reason);
    }
}
