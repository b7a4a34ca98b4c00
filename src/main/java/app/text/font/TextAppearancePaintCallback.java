/*
 * Sits between fetchFont and the caller's callback for applyFont. When the font arrives it applies
 * it to the stored TextPaint, then passes the event on unchanged.
 */
package app.text.font;

import D.j_2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;

public final class TextAppearancePaintCallback extends j_2 {
    public final TextAppearance textAppearance;

    public final Context context;
    public final TextPaint paint;
    public final j_2 callback;

    public TextAppearancePaintCallback(@NonNull final TextAppearance textAppearance, @NonNull final Context context,
                                @NonNull final TextPaint paint, @NonNull final j_2 callback) {
        this.textAppearance = textAppearance;
        this.context = context;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void x(final int reason) {
        // On failure the paint keeps the fallback typeface that applyFont already set.
        callback.x(reason);
    }

    @Override
    public final void y(@NonNull final Typeface typeface, final boolean isCached) {
        // The paint is updated before the caller is told, so the caller can redraw with the new
        // font straight away.
        textAppearance.applyTypefaceToPaint(context, paint, typeface);
        callback.y(typeface, isCached);
    }
}
