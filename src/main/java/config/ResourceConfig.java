/*
 * Reads a fixed set of styling values once from the given context: one boolean and three integers
 * from theme attributes, defaulting to false and 0, plus the display density.
 */
package config;

import android.content.Context;

import app.imageanalysis.CloseUtils;

public final class ResourceConfig {
    /**
     * Math.round(5.1) gives 5.
     */
    public static final int DEFAULT_SCALE = (int) Math.round(5.1d);
    public final int cornerRadius;
    public final boolean enabled;
    public final float density;
    public final int padding;
    public final int strokeWidth;

    public ResourceConfig(Context context) {
        // Values are read from theme attributes.
        this.enabled = CloseUtils.getBooleanAttr(context, 2130969026, false);
        this.cornerRadius = CloseUtils.getIntAttr(context, 2130969025, 0);
        this.strokeWidth = CloseUtils.getIntAttr(context, 2130969024, 0);
        this.padding = CloseUtils.getIntAttr(context, 2130968878, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
