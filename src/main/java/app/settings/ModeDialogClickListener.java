/*
 * Opens a single-choice dialog for one of two galneto_settings values, chosen by which constructor
 * built the listener. The stored value is mapped to a checked index held in a one-element array.
 * TitledRadioAdapter and SelectionClickListener share that array, so a tap updates the index both
 * of them read. SelectionClickListener also receives selection, host, summaryView and options.
 */
package app.settings;

import com.miriza.sellerhelper.R;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** Single-choice dialog opener (end recording mode and scan frequency). */
public final class ModeDialogClickListener implements View.OnClickListener {
    /**
     * 0 opens the end recording mode dialog and 1 the scan frequency dialog. It is fixed by the
     * constructor used.
     */
    public final int mode;
    public final SettingsFragment host;
    public final Context context;

    public final T2.b_2[] options;
    public final int[] selection;
    public final TextView summaryView;

    /**
     * Host-first parameter order yields mode 0.
     */
    public ModeDialogClickListener(
            SettingsFragment host,
            Context context,
            T2.b_2[] options,
            int[] selection,
            TextView summaryView) {
        this.mode = 0;
        this.host = host;
        this.context = context;
        this.options = options;
        this.selection = selection;
        this.summaryView = summaryView;
    }

    /**
     * Context-first parameter order yields mode 1. The two constructors differ only in argument
     * order, so swapping them changes which dialog opens.
     */
    public ModeDialogClickListener(
            Context context,
            T2.b_2[] options,
            int[] selection,
            SettingsFragment host,
            TextView summaryView) {
        this.mode = 1;
        this.context = context;
        this.options = options;
        this.selection = selection;
        this.host = host;
        this.summaryView = summaryView;
    }

    @Override
    public void onClick(View it) {
        switch (mode) {
            case 0: {
        // With no stored value, the default 1 maps to item 2.
        int cur = context.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).getInt("end_recording_mode", 1);
        // Stored mode 0 -> item 0, mode 2 -> item 1, anything else -> item 2
        final int[] checked = {cur == 0 ? 0 : (cur == 2 ? 1 : 2)};
        final TitledRadioAdapter adapter = new TitledRadioAdapter(context, options, checked, 0);
        final e.f builder = new e.f(context);
        builder.g(R.string.settings_end_mode_title);
        builder.f(adapter, checked[0], new SelectionClickListener(checked, context, selection, host, summaryView, options, adapter, 2));
        builder.c("\u53d6\u6d88", null);
        builder.h();
                break;
            }
            default: {
        int cur = context.getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).getInt("scan_fps", 3);
        // A stored 5 checks item 1. Any other value, including the default 3, checks item 0.
        final int[] checked = {cur == 5 ? 1 : 0};
        final TitledRadioAdapter adapter = new TitledRadioAdapter(context, options, checked, 1);
        final e.f builder = new e.f(context);
        builder.g(R.string.settings_scan_fps_title);
        // The checked array passed here is the same one the adapter holds, so both always see one
        // selection.
        builder.f(adapter, checked[0], new SelectionClickListener(checked, context, selection, host, summaryView, options, adapter, 3));
        builder.c("\u53d6\u6d88", null);
        builder.h();
            }
        }
    }
}
