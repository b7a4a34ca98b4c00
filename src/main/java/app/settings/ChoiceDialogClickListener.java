/*
 * Opens one of two single-choice settings dialogs when a settings row is tapped: the stop-delay
 * picker (mode 0) or the scan-engine picker (mode 1). Each constructor fixes the mode and the
 * element type of the options array, and onClick casts the options to match. The current stored
 * value becomes a starting row index. That index is held in a one-element array shared by the row
 * adapter and the SelectionClickListener, so a pick writes the index, saves the setting and
 * redraws the list.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.common.LogField;
import app.compat.AlertBuilder;
import androidx.core.content.ContextCompat;
import app.exec.RangeUtils;
import com.miriza.sellerhelper.R;

import java.io.Serializable;

public final class ChoiceDialogClickListener implements View.OnClickListener {

    /**
     * Chosen by which constructor runs: 0 for the stop-delay dialog, 1 for the scan-engine dialog.
     */
    public final int mode;

    /**
     * Holds String labels in mode 0 and LogField entries in mode 1; onClick casts by mode, so each
     * constructor's pairing must be kept.
     */
    public final Serializable[] options;

    public final int[] values;

    public final Context context;

    public final TextView valueLabel;

    public ChoiceDialogClickListener(Context context, LogField[] options, int[] values, TextView valueLabel) {
        this.mode = 1;
        this.context = context;
        this.options = options;
        this.values = values;
        this.valueLabel = valueLabel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Context context = this.context;
                // The stored delay defaults to 2 and is clamped to 0..5 before matching, so a
                // stored 9 is matched as 5.
                int currentDelay = RangeUtils.clampInt(context.getSharedPreferences("galneto_settings", 0).getInt("original_stop_delay_sec", 2), 0, 5);
                int[] delayValues = this.values;
                int index = 0;
                int selected = -1;
                // Looks for the delay among the first five entries of values; the position found
                // becomes the checked row.
                while (true) {
                    if (index >= 5) {
                        break;
                    } else if (currentDelay == delayValues[index]) {
                        selected = index;
                        break;
                    } else {
                        index++;
                    }
                }
                // No match leaves the first row checked.
                if (selected < 0) {
                    selected = 0;
                }
                int[] selection = {selected};
                int selectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
                int normalColor = ContextCompat.getColor(context, R.color.text_secondary);
                TextRadioAdapter textRadioAdapter = new TextRadioAdapter(context, (String[]) this.options, selection, selectedColor, normalColor);
                AlertBuilder alertBuilder = new AlertBuilder(context);
                alertBuilder.setTitle(R.string.settings_original_stop_delay_title);
                alertBuilder.setSingleChoiceItems(textRadioAdapter, selection[0], new SelectionClickListener(selection, context, delayValues, textRadioAdapter, this.valueLabel, (String[]) this.options));
                alertBuilder.setNegativeButton("取消", null);
                alertBuilder.show();
                break;
            default:
                Context engineContext = this.context;
                // Only a stored engine of exactly 1 selects row 1 and any other value selects row
                // 0, so rows 0 and 1 are taken to hold engines 0 and 1.
                int[] engineSelection = {engineContext.getSharedPreferences("galneto_settings", 0).getInt("scan_engine", 0) == 1 ? 1 : 0};
                TitledRadioAdapter titledRadioAdapter = new TitledRadioAdapter(engineContext, (LogField[]) this.options, engineSelection, 2);
                AlertBuilder engineDialogBuilder = new AlertBuilder(engineContext);
                engineDialogBuilder.setTitle(R.string.settings_scan_engine_title);
                engineDialogBuilder.setSingleChoiceItems(titledRadioAdapter, engineSelection[0], new SelectionClickListener(engineSelection, engineContext, this.values, this.valueLabel, (LogField[]) this.options, titledRadioAdapter));
                engineDialogBuilder.setNegativeButton("取消", null);
                engineDialogBuilder.show();
                break;
        }
    }

    public ChoiceDialogClickListener(Context context, TextView valueLabel, int[] values, String[] options) {
        this.mode = 0;
        this.values = values;
        this.context = context;
        this.options = options;
        this.valueLabel = valueLabel;
    }
}
