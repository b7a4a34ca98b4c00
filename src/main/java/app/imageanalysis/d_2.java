package app.imageanalysis;

import android.view.View;

import com.google.android.material.color.MaterialColors;

/** Material's MaterialColors under its shrunk name. */
public final class d_2 {
    private d_2() {}

    /** getColor(view, colorAttribute) */
    public static int v(View view, int colorAttribute) {
        return MaterialColors.getColor(view, colorAttribute);
    }

    /** layer(backgroundColor, overlayColor, overlayAlpha) */
    public static int J(float overlayAlpha, int backgroundColor, int overlayColor) {
        return MaterialColors.layer(backgroundColor, overlayColor, overlayAlpha);
    }
}
