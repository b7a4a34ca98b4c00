/*
 * Forwards checked-state changes according to kind. Kind 0 treats the target as a Chip and passes
 * the event to that chip's own listener, doing nothing when none is set. Any other kind treats the
 * target as a BooleanCallback and invokes it with the new state boxed as a Boolean.
 */
package app.chip;

import android.widget.CompoundButton;


import app.functions.BooleanCallback;

import intrinsics.Checks;

public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public ChipCheckedListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                Chip chip = (Chip) this.target;
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.onCheckedChangeListener;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    return;
                }
                return;
            default:
                // Throws if the button is null, even though only the flag is passed on.
                Checks.checkNotNullParameter(compoundButton, "<unused var>");
                ((BooleanCallback) this.target).invoke(Boolean.valueOf(isChecked));
                return;
        }
    }
}
