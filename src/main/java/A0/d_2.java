package A0;

import android.graphics.Paint;

/** androidx.core's PaintCompat API 26 helper under its shrunk name: q is setFontVariationSettings. */
public final class d_2 {
    private d_2() {}

    public static boolean q(Paint paint, String fontVariationSettings) {
        return paint.setFontVariationSettings(fontVariationSettings);
    }
}
