/*
 * Routes taps from several rows by action code. Actions 0 to 2 open the shared number-input dialog
 * for the scan interval, the maximum video duration and video retention. Any other action handles
 * a tap on a file-list item. The three untyped fields change meaning with the action: for 0 to 2
 * they are the fragment, a context and the value label given to ValueInputCallback; otherwise they
 * are the file adapter, the record and its view holder.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.express.ExpressRecord;
import app.files.FileListAdapter;
import app.files.ItemViewHolder;
import com.miriza.sellerhelper.R;

import java.util.AbstractCollection;

public final class SettingsRowClickListener implements View.OnClickListener {

    public final int action;

    public final Object owner;

    public final Object subject;

    public final Object target;

    public SettingsRowClickListener(Object owner, Object subject, Object target, int action) {
        this.action = action;
        this.owner = owner;
        this.subject = subject;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SettingsFragment settingsFragment = (SettingsFragment) this.owner;
                String string = settingsFragment.getString(R.string.settings_scan_interval_title);
                Context context = (Context) this.subject;
                // The interval is stored in milliseconds but edited in seconds: the default 10000
                // shows as 10, and integer division turns 12500 into 12. The 5..3600 limits match
                // the millisecond clamp in the callback.
                settingsFragment.showNumberInputDialog(string, (int) (context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getLong("scan_interval_ms", 10000L) / 1000L), 5, 3600, R.string.settings_scan_interval_message, new ValueInputCallback(context, settingsFragment, (TextView) this.target, 0));
                break;
            case 1:
                SettingsFragment durationFragment = (SettingsFragment) this.owner;
                String durationTitle = durationFragment.getString(R.string.settings_max_video_duration_title);
                Context durationContext = (Context) this.subject;
                // The dialog bounds of 10..7200 match the clamp ValueInputCallback applies before
                // saving.
                durationFragment.showNumberInputDialog(durationTitle, durationContext.getSharedPreferences("galneto_settings", 0).getInt("max_video_duration_sec", 3600), 10, 7200, R.string.settings_max_video_duration_message, new ValueInputCallback(durationContext, durationFragment, (TextView) this.target, 1));
                break;
            case 2:
                SettingsFragment retentionFragment = (SettingsFragment) this.owner;
                String retentionTitle = retentionFragment.getString(R.string.settings_video_retention_title);
                Context retentionContext = (Context) this.subject;
                retentionFragment.showNumberInputDialog(retentionTitle, retentionContext.getSharedPreferences("galneto_settings", 0).getInt("video_retention_days", 90), 1, 365, R.string.settings_video_retention_message, new ValueInputCallback(retentionContext, retentionFragment, (TextView) this.target, 2));
                break;
            default:
                FileListAdapter fileListAdapter = (FileListAdapter) this.owner;
                boolean selectionMode = fileListAdapter.selectionMode;
                ExpressRecord expressRecord = (ExpressRecord) this.subject;
                // In selection mode a tap toggles membership instead of opening the record.
                if (selectionMode) {
                    AbstractCollection selectedIds = fileListAdapter.selectedIds;
                    long id = expressRecord.id;
                    // toggle the record's selection
                    if (!selectedIds.add(id)) {
                        selectedIds.remove(id);
                    }
                    ItemViewHolder itemViewHolder = (ItemViewHolder) this.target;
                    // The checkbox follows the set's state after the toggle, and then listeners
                    // are told the selection changed.
                    boolean isSelected = selectedIds.contains(id);
                    itemViewHolder.checkBox.setChecked(isSelected);
                    fileListAdapter.onSelectionChanged.invoke();
                    break;
                } else {
                    fileListAdapter.onItemClick.accept(expressRecord);
                    break;
                }
        }
    }
}
