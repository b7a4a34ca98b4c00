/*
 * A wrapper around Material's ChipDrawable. The constructor copies close-icon visibility, the
 * close icon and the text once, while setCloseIconState and getOutline pass straight through and
 * so act on the drawable's current state.
 */
package app.chip;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;

/**
 * Material's ChipDrawable as the chip copies read it, taken through its public getters when of()
 * is called (read it at once, it does not follow later changes). shouldDrawText is always false:
 * Chip.setChipDrawable, the only way a chip gets its drawable, switches the drawable's own text
 * drawing off.
 */
public final class ChipDrawable {
    /** ChipDrawable.DEFAULT_STATE */
    public static final int[] DEFAULT_STATE = {android.R.attr.state_enabled};

    public final com.google.android.material.chip.ChipDrawable drawable;
    public final boolean closeIconVisible;
    public final Drawable closeIcon;
    public final CharSequence text;
    public final boolean shouldDrawText;

    public ChipDrawable(com.google.android.material.chip.ChipDrawable drawable) {
        this.drawable = drawable;
        this.closeIconVisible = drawable.isCloseIconVisible();
        this.closeIcon = drawable.getCloseIcon();
        this.text = drawable.getText();
        // Fixed at false whatever the wrapped drawable holds.
        this.shouldDrawText = false;
    }

    /** The chip's drawable, or null when it has none. */
    public static ChipDrawable of(com.google.android.material.chip.Chip chip) {
        Drawable drawable = chip.getChipDrawable();
        // A non-null drawable is taken to be Material's ChipDrawable and cast directly.
        return drawable == null ? null : new ChipDrawable((com.google.android.material.chip.ChipDrawable) drawable);
    }

    public boolean setCloseIconState(int[] stateSet) {
        // Returns the wrapped drawable's own result unchanged.
        return drawable.setCloseIconState(stateSet);
    }

    public void getOutline(Outline outline) {
        drawable.getOutline(outline);
    }
}
