/*
 * Applies the system bold-text weight adjustment to a typeface. On API 31+ it returns a reweighted
 * copy, and null tells the caller to keep the typeface it already has.
 */
package y;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Material's TypefaceUtils.maybeCopyWithFontWeightAdjustment (M) under its short name, which the
 * Material release built against does not have yet, written out.
 */
public final class d_2 {
    private d_2() {}

    /**
     * On API 31+, a copy of typeface with the system's bold-text weight adjustment added (weight
     * kept within 1..1000); null when there is no adjustment.
     */
    public static Typeface M(Configuration configuration, Typeface typeface) {
        // Both the undefined marker and 0 mean there is no adjustment, so either one returns null.
        if (Build.VERSION.SDK_INT >= 31
                && configuration.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED
                && configuration.fontWeightAdjustment != 0) {
            // For example, weight 400 with adjustment 300 gives 700, while weight 900 with 300
            // gives 1200, which is clamped to 1000.
            int weight = Math.max(1, Math.min(1000, typeface.getWeight() + configuration.fontWeightAdjustment));
            return Typeface.create(typeface, weight, typeface.isItalic());
        }
        return null;
    }
}
