/*
 * Exposes a chip to accessibility services as two virtual views: id 0 for the chip body and id 1
 * for its close icon. getVisibleVirtualViews reports id 1 only while the chip has a close icon
 * that is visible and has a click listener. onPopulateNodeForVirtualView fills the id 1 node with
 * a description, bounds, a click action and the button class, and gives any other id empty text
 * and empty bounds. Keyboard focus on id 1 is stored on the chip and pushed into the drawable's
 * close-icon state so the icon redraws.
 */
package app.chip;

import app.accessibility.ActionCompat;
import app.accessibility.NodeInfoCompat;

import app.touch.ExploreHelper;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import com.google.android.material.R;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends ExploreHelper {
    /**
     * Chip whose close icon is described; it is kept apart from the host view handed to the
     * superclass.
     */
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override // app.touch.ExploreHelper
    public final void getVisibleVirtualViews(ArrayList virtualViewIds) {
        // Id 0 is added first on every call, so the list is never empty, even for a chip without a
        // close icon.
        virtualViewIds.add(Integer.valueOf(0));
        Rect rect = Chip.EMPTY_BOUNDS;
        Chip chip = this.chip;
        if (chip.hasCloseIcon()) {
            ChipDrawable chipDrawable = ChipDrawable.of(chip);
            // With a null drawable, a hidden icon or no click listener, id 1 is left out, so the
            // close icon is neither focusable nor announced.
            if (chipDrawable != null && chipDrawable.closeIconVisible && chip.onCloseIconClickListener != null) {
                virtualViewIds.add(Integer.valueOf(1));
            }
        }
    }

    @Override // app.touch.ExploreHelper
    public final void onVirtualViewKeyboardFocusChanged(int virtualViewId, boolean hasFocus) {
        Chip chip = this.chip;
        // Only id 1 changes the stored focus flag; other ids fall through and reapply the current
        // flag.
        if (virtualViewId == 1) {
            chip.closeIconFocused = hasFocus;
        }
        ChipDrawable chipDrawable = ChipDrawable.of(chip);
        boolean focused = chip.closeIconFocused;
        // With no close icon nothing is set; otherwise the pressed and enabled states are applied
        // when focused and the default state when not, and the view refreshes only if the drawable
        // reports a change.
        if (chipDrawable.closeIcon != null ? chipDrawable.setCloseIconState(focused ? new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled} : ChipDrawable.DEFAULT_STATE) : false) {
            chip.refreshDrawableState();
        }
    }

    @Override // app.touch.ExploreHelper
    public final void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoCompat nodeInfoCompat) {
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfoCompat.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            // A custom description wins; otherwise the chip text, or an empty string when there is
            // none, fills the string resource, and trim removes any spaces left at its edges.
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, text).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.calcBounds(chip));
            nodeInfoCompat.addAction(ActionCompat.CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            nodeInfoCompat.setClassName(Button.class.getName());
            return;
        }
        // Every other id, including 0, gets empty text and empty bounds rather than being left
        // unset.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.EMPTY_BOUNDS);
    }
}
