/*
 * Handles a row tap inside the single-choice settings dialogs. It records the tapped row in the
 * shared one-element selection array, saves that row's value to the settings preferences, updates
 * the label on the settings screen, redraws the adapter so the radio moves, and dismisses the
 * dialog. The mode picks the setting: 0 stop delay, 1 scan engine, 2 end-recording mode, and any
 * other value the scan frame rate. Each constructor fixes which types primary and secondary hold,
 * and onClick casts by mode.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.LogField;
import app.exec.RangeUtils;

public final class SelectionClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    /**
     * This is the same array the adapter reads when drawing rows, so writing index 0 before
     * notifyDataSetChanged is what moves the check.
     */
    public final int[] selection;

    public final Context context;

    /**
     * Stored values indexed by row position, which is the which passed to onClick.
     */
    public final int[] values;

    public final TextView valueLabel;

    // adapter in mode 0, option list otherwise
    public final Object primary;

    // label list in mode 0, adapter otherwise
    public final Object secondary;

    public SelectionClickListener(int[] selection, Context context, int[] values, TextRadioAdapter textRadioAdapter, TextView valueLabel, String[] labels) {
        this.mode = 0;
        this.selection = selection;
        this.context = context;
        this.values = values;
        this.valueLabel = valueLabel;
        this.primary = textRadioAdapter;
        this.secondary = labels;
    }

    public SelectionClickListener(int[] selection, Context context, int[] values, TextView valueLabel, LogField[] options, TitledRadioAdapter titledRadioAdapter) {
        this.mode = 1;
        this.selection = selection;
        this.context = context;
        this.values = values;
        this.valueLabel = valueLabel;
        this.primary = options;
        this.secondary = titledRadioAdapter;
    }

    /**
     * The caller supplies the mode here; the adapter passed must be a TitledRadioAdapter, because
     * onClick casts secondary to that type.
     */
    public SelectionClickListener(int[] selection, Context context, int[] values, SettingsFragment settingsFragment, TextView valueLabel, LogField[] options, ArrayAdapter adapter, int mode) {
        this.mode = mode;
        this.selection = selection;
        this.context = context;
        this.values = values;
        this.valueLabel = valueLabel;
        this.primary = options;
        this.secondary = adapter;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                this.selection[0] = which;
                Context context = this.context;
                int delay = this.values[which];
                // Clamped to 0..5 again before saving, the same range the dialog applies when
                // reading it back.
                context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("original_stop_delay_sec", RangeUtils.clampInt(delay, 0, 5)).apply();
                SettingsFragment.selectLabel(context, this.valueLabel, this.values, (String[]) this.secondary);
                ((TextRadioAdapter) this.primary).notifyDataSetChanged();
                dialogInterface.dismiss();
                break;
            case 1:
                this.selection[0] = which;
                int engine = this.values[which];
                Context engineContext = this.context;
                // Only 1 is kept; any other row value is saved as engine 0.
                if (engine != 1) {
                    engine = 0;
                }
                engineContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("scan_engine", engine).apply();
                this.valueLabel.setText((CharSequence) ((LogField[]) this.primary)[which].first);
                ((TitledRadioAdapter) this.secondary).notifyDataSetChanged();
                dialogInterface.dismiss();
                break;
            case 2:
                this.selection[0] = which;
                int endMode = this.values[which];
                Context endContext = this.context;
                endContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("end_recording_mode", endMode).apply();
                // Reads back the saved mode (default 1) to pick the label row: 0 maps to row 0, 2
                // to row 1 and anything else to row 2, so a saved 1 shows label 2.
                int storedMode = endContext.getSharedPreferences("galneto_settings", 0).getInt("end_recording_mode", 1);
                int labelIndex = 0;
                if (storedMode != 0) {
                    labelIndex = storedMode == 2 ? 1 : 2;
                }
                this.valueLabel.setText((CharSequence) ((LogField[]) this.primary)[labelIndex].first);
                ((TitledRadioAdapter) this.secondary).notifyDataSetChanged();
                dialogInterface.dismiss();
                break;
            default:
                this.selection[0] = which;
                int fps = this.values[which];
                Context fpsContext = this.context;
                // Only 5 is stored as 5; every other value becomes 3.
                fpsContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("scan_fps", fps != 5 ? 3 : 5).apply();
                SettingsFragment.bindFpsLabel(this.valueLabel, fpsContext, (LogField[]) this.primary);
                ((TitledRadioAdapter) this.secondary).notifyDataSetChanged();
                dialogInterface.dismiss();
                break;
        }
    }
}
