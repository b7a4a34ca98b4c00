/*
 * Binds each ExpressRecord to a row of the item_file_record layout through ItemViewHolder.
 * onBindViewHolder fills the title, an optional category tag, a detail line, an optional memo row
 * and a video or photo icon. It then sets the more button and the checkbox from selectionMode and
 * selectedIds. The more button hands the record to actions through SwitchClickListener kind 0, and
 * a row click goes to SettingsRowClickListener kind 3. The adapter stores the given items list
 * itself, so getItemCount and binding read that same list.
 */
package app.files;

import com.miriza.sellerhelper.R;
import app.galneto.UsbCameraActions;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;

import app.auth.ScanAndAuthHandler;

import app.uvc.DeferredAction;

import app.express.ExpressRecord;

import app.settings.SettingsRowClickListener;

/**
 * Adapter over a list of ExpressRecord. selectedIds holds the selected record ids, and
 * selectionMode swaps each row's more button for a checkbox.
 */
public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final UsbCameraActions actions;
    public final DeferredAction selector;
    public final ArrayList items;
    public final ScanAndAuthHandler listener;
    /**
     * In this file the set is only read, in onBindViewHolder. checkedIds returns the same set, not
     * a copy. A LinkedHashSet holds each id once, in insertion order.
     */
    public final LinkedHashSet selectedIds;
    /**
     * Not set in this file, and a change shows only on rows bound after it.
     */
    public boolean selectionMode;
    /** The callbacks under the names the row click handler reads them by. */
    public final ScanAndAuthHandler onItemClick;
    public final DeferredAction onSelectionChanged;

    /**
     * listener and selector each go into two fields, so each pair of fields refers to the same
     * object.
     */
    public FileListAdapter(ArrayList items, ScanAndAuthHandler listener, UsbCameraActions actions, DeferredAction selector) {
        this.items = items;
        this.listener = listener;
        this.actions = actions;
        this.selector = selector;
        this.selectedIds = new LinkedHashSet<>();
        this.onItemClick = listener;
        this.onSelectionChanged = selector;
    }

    /** The selected record ids (selectedIds). */
    public final LinkedHashSet<Long> checkedIds() {
        return selectedIds;
    }

    /** The listed records (items). */
    public final ArrayList<ExpressRecord> itemsList() {
        return items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_record, parent, false);
        return new ItemViewHolder(inflate);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ItemViewHolder holderObj = (ItemViewHolder) holder;
        ExpressRecord record = (ExpressRecord) items.get(i);
        String path = record.videoPath;
        // isVideo needs a non-null path that passes the n3.n_2.A check against ".mp4". It picks
        // the video icon and allows the duration part.
        boolean isVideo = path != null && n3.n_2.A(path, ".mp4", true);

        TextView titleView = holderObj.titleView;
        String displayName = record.getDisplayName();
        titleView.setText(displayName);
        TextView tagView = holderObj.tagView;
        int cat = record.category;
        View itemView = holderObj.itemView;
        // The tag shows only for a nonzero category while the "tag_switch_enabled" preference in
        // "galneto_settings" is true or absent, since the default is true. Category 1 gets the
        // first label and any other nonzero category the second.
        if (cat != 0) {
            Context context = itemView.getContext();
            boolean enabled = context.getApplicationContext().getSharedPreferences("galneto_settings", 0)
                    .getBoolean("tag_switch_enabled", true);
            if (enabled) {
                tagView.setVisibility(View.VISIBLE);
                String tagLabel = cat == 1 ? "退货" : "发货";
                tagView.setText(n3.f.P(1, tagLabel));
            } else {
                tagView.setVisibility(View.GONE);
            }
        } else {
            tagView.setVisibility(View.GONE);
        }

        // A null videoPath counts as missing, the same as a path whose file does not exist.
        boolean fileMissing = false;

        String filePath = record.videoPath;
        if (filePath != null) {
            File file = new File(filePath);
            fileMissing = !file.exists();
        } else {
            fileMissing = true;
        }
        int state = record.state;
        String statusLabel = null;
        // State 2 takes precedence over a missing file. When either label is set, the duration and
        // size are left out of the detail line.
        if (state == 2) {
            statusLabel = "\u5df2\u6e05\u7406";
        } else if (fileMissing) {
            statusLabel = "\u6587\u4ef6\u4e0d\u5b58\u5728";
        }

        ArrayList parts = new ArrayList<>();

        if (record.createTime != null && !n3.f.K(record.createTime)) {
            String displayTime = n3.f.P(16, record.createTime);
            parts.add(displayTime);
        }

        if (statusLabel != null) {
            parts.add(statusLabel);
        } else {
            // videoLength is in seconds. For 3725, hrs is 1, mins is (3725 % 3600) / 60 = 2 and
            // secs is 5, giving "1:02:05". For 125, hrs is 0, giving "02:05".
            if (isVideo && record.videoLength > 0) {
                int elapsed = record.videoLength;
                int total = elapsed < 0 ? 0 : elapsed;
                int hrs = total / 3600;
                int mins = (total % 3600) / 60;
                int secs = total % 60;
                String duration = hrs > 0
                        ? String.format("%d:%02d:%02d", new Object[]{hrs, mins, secs})
                        : String.format("%02d:%02d", new Object[]{mins, secs});
                parts.add(duration);
            }
            if (record.fileSize != null && !n3.f.K(record.fileSize)) {
                parts.add(record.fileSize);
            }
        }

        // Parts are joined with " · " and limit -1 means nothing is truncated. An empty list gives
        // an empty detail line.
        String joined = CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null);
        holderObj.detailView.setText(joined);

        String memoRaw = record.memo;
        String memoDisplay = memoRaw != null ? n3.f.Q(memoRaw).toString() : null;
        // A null memo becomes "", which hides the memo row.
        if (memoDisplay == null) {
            memoDisplay = "";
        }

        if (memoDisplay.length() > 0) {
            holderObj.extraRow.setVisibility(View.VISIBLE);
            holderObj.memoView.setText(memoDisplay);
        } else {
            holderObj.extraRow.setVisibility(View.GONE);
        }

        int icon = isVideo ? R.drawable.ic_file_video : R.drawable.ic_file_photo;
        holderObj.iconView.setImageResource(icon);

        // 8 is View.GONE and 0 is View.VISIBLE. Selection mode hides the more button and shows the
        // checkbox, and otherwise the reverse.
        int moreVis = selectionMode ? 8 : 0;
        holderObj.moreButton.setVisibility(moreVis);
        int checkVis = selectionMode ? 0 : 8;
        holderObj.selectCheckBox.setVisibility(checkVis);

        // The check state is set on every bind, even while the checkbox is hidden, so a recycled
        // row never keeps another record's check.
        boolean checked = selectedIds.contains(record.recordId);
        holderObj.selectCheckBox.setChecked(checked);

        // New listeners are created on each bind and capture this row's record, replacing those
        // left from a record bound earlier.
        holderObj.moreButton.setOnClickListener(new SwitchClickListener(0, this, record));
        itemView.setOnClickListener(new SettingsRowClickListener(this, record, holderObj, 3));
    }
}
