/*
 * A subclass of Material's Chip that copies the close-icon listener into a public field as it is
 * set, and works out the close icon's touch rectangle from the chip's drawable. calcBounds needs
 * both a close icon and that listener. Without either, the RectF stays at zero and an all-zero
 * Rect is returned.
 */
package app.chip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Material's Chip with the private state that ChipAccessibilityHelper and ChipCheckedListener read
 * (Material keeps it private and offers no getter): the close-icon click listener (kept as it is
 * set), the close icon's keyboard focus, and the listener a chip group installs (set by the owner).
 */
public class Chip extends com.google.android.material.chip.Chip {
    /**
     * A shared zero-size Rect; this class never writes to it.
     */
    public static final Rect EMPTY_BOUNDS = new Rect();

    public View.OnClickListener onCloseIconClickListener;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public boolean closeIconFocused;

    public Chip(Context context) {
        super(context);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCloseIconClickListener(View.OnClickListener listener) {
        // The field is set before the super call, so it always matches the value passed, null
        // included.
        onCloseIconClickListener = listener;
        super.setOnCloseIconClickListener(listener);
    }

    public boolean hasCloseIcon() {
        // Tests only that getCloseIcon is non-null, not whether the icon is visible.
        return getCloseIcon() != null;
    }

    /** The close icon's touch bounds, empty without a close icon or listener. */
    public static Rect calcBounds(Chip chip) {
        RectF bounds = new RectF();
        ChipDrawable chipDrawable = ChipDrawable.of(chip);
        if (chip.hasCloseIcon() && chip.onCloseIconClickListener != null) {
            chipDrawable.drawable.getCloseIconTouchBounds(bounds);
        }
        // The casts truncate toward zero, so a RectF of 10.7, 2.2, 30.9, 20.5 becomes the Rect 10,
        // 2, 30, 20.
        return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }
}
