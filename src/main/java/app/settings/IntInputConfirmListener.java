/*
 * Handles the confirm button of a number-input dialog. It parses the text, clamps it to [min,
 * max], shows a toast when clamping changed the value, and passes the clamped value to the
 * callback.
 */
package app.settings;

import app.camera.util.CameraUiUtils;
import app.exec.RangeUtils;
import app.functions.BooleanCallback;
import text.IntParser;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public final class IntInputConfirmListener implements DialogInterface.OnClickListener {

    public final EditText input;

    public final int min;

    public final int max;

    public final Context context;

    public final SettingsFragment settingsFragment;

    /**
     * String resource formatted with min, then max, for the out-of-range toast.
     */
    public final int outOfRangeMessageRes;

    public final BooleanCallback callback;

    public IntInputConfirmListener(EditText input, int min, int max, Context context, SettingsFragment settingsFragment, int outOfRangeMessageRes, BooleanCallback callback) {
        this.input = input;
        this.min = min;
        this.max = max;
        this.context = context;
        this.settingsFragment = settingsFragment;
        this.outOfRangeMessageRes = outOfRangeMessageRes;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Integer parsed = IntParser.parseIntOrNull(this.input.getText().toString());
        // Text that does not parse yields null, and then the callback is never called.
        if (parsed != null) {
            int value = parsed.intValue();
            int min = this.min;
            int max = this.max;
            int clamped = RangeUtils.clampInt(value, min, max);
            // With min 5 and max 3600, entering 4000 shows the toast and still sends 3600 on.
            if (clamped != value) {
                SettingsFragment settingsFragment = this.settingsFragment;
                Object[] formatArgs = {Integer.valueOf(min), Integer.valueOf(max)};
                String string = settingsFragment.getString(this.outOfRangeMessageRes, formatArgs);
                CameraUiUtils.showToast(this.context, string, false);
            }
            this.callback.accept(Integer.valueOf(clamped));
        }
    }
}
