/*
 * Gives a checkbox a button tint built from theme colors while g is set. setUseMaterialThemeColors
 * stores the choice in g and either applies the list from getMaterialThemeColorsTintList or clears
 * the tint. onAttachedToWindow applies it again only when g is set and no tint is present. The
 * static block builds the four state sets in h, which a ColorStateList matches in order against
 * the colors.
 */
package K1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.color.MaterialColors;

public final class a_2 extends AppCompatCheckBox {
    /**
     * Rows are enabled+checked, enabled+unchecked, disabled+checked and disabled+unchecked, where
     * a minus sign means the state is absent. The row order must match the colors array in
     * getMaterialThemeColorsTintList.
     */
    public static final int[][] h;
    public ColorStateList f;
    public boolean g;

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list is built on the first call and kept in f. Both disabled rows layer the unchecked
     * color at 0.38 alpha, so a disabled checked box is tinted the same as a disabled unchecked
     * one.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.f == null) {
            int checkedColor = MaterialColors.getColor(this, 2130968835);
            int uncheckedColor = MaterialColors.getColor(this, 2130968855);
            int baseColor = MaterialColors.getColor(this, 2130968878);
            this.f = new ColorStateList(h, new int[]{
                    MaterialColors.layer(baseColor, checkedColor, 1.0f),
                    MaterialColors.layer(baseColor, uncheckedColor, 0.54f),
                    MaterialColors.layer(baseColor, uncheckedColor, 0.38f),
                    MaterialColors.layer(baseColor, uncheckedColor, 0.38f)
            });
        }
        return this.f;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tint is applied again only while none is set, so a tint set elsewhere is kept.
        if (this.g && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean z) {
        this.g = z;
        if (z) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            setButtonTintList(null);
        }
    }

    static {
        int[] enabledChecked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        int[] enabledUnchecked = {android.R.attr.state_enabled, -android.R.attr.state_checked};
        int[] disabledChecked = {-android.R.attr.state_enabled, android.R.attr.state_checked};
        int[] disabledUnchecked = {-android.R.attr.state_enabled, -android.R.attr.state_checked};

        h = new int[][]{
                enabledChecked,
                enabledUnchecked,
                disabledChecked,
                disabledUnchecked
        };
    }
}
