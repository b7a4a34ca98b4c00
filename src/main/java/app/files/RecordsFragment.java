/*
 * Lists stored express records by search text, a filter tab and a chosen day, and shows counts and
 * storage figures for them. On view creation and on each resume, cleanupExpired deletes video
 * files older than the retention setting, reloads the full list into records, picks a day on first
 * entry and calls refreshList. refreshList queries the repository again with the current filters,
 * narrows the result to the selected day, creates or refills the FileListAdapter and writes the
 * statistics. Edit mode switches the adapter into selection mode and shows the batch bar, and
 * updateCounts keeps the selection count and the select-all label in step. View references are
 * dropped in onDestroyView, so every method that touches them checks for null.
 */
package app.files;

import app.camera.util.CameraUiUtils;

import app.galneto.UsbCameraActions;

import app.auth.ScanAndAuthHandler;

import app.uvc.DeferredAction;
import app.uvc.ValueFormatter;

import app.express.ExpressRecord;
import app.express.ExpressRepository;

import com.miriza.sellerhelper.R;

import app.collections.CollectionUtils;
import app.collections.SequenceWrapper;
import app.concurrent.TaskThread;
import result.ErrorResult;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import text.StringUtils;
import app.transform.TransformSequence;
import intrinsics.Checks;
import androidx.core.view.ViewCompat;

import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.b0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RecordsFragment extends Fragment {

    /**
     * Read only by cleanupExpired. While it is false, each cleanup resets selectedDate to the
     * first recent day.
     */
    public boolean initialized;
    public boolean editMode;
    public TextView emptyView;
    public FileListAdapter adapter;
    /**
     * Full unfiltered list from the last cleanupExpired, typed as Object and cast to List or
     * Iterable of ExpressRecord where used. The total count and the used space come from this
     * list, not from the filtered one.
     */
    public Object records;
    public RecyclerView recyclerView;
    public ExpressRecord selectedRecord;
    public String query;
    /**
     * null means no media filter. updateFilterButtons shows TRUE as the video tab and FALSE as the
     * photo tab, and the value is passed to queryRecords.
     */
    public Boolean typeFilter;
    /**
     * -1 means no tab filter. 0 and 1 are shown as the ship and return tabs, and applyTagSwitch
     * resets either one to -1 when those tabs are hidden.
     */
    public int filterIndex;
    /**
     * Compared with the first ten characters of createTime, so it must be in yyyy-MM-dd form. It
     * is ignored while query is non-empty.
     */
    public String selectedDate;   // 当前显示哪天的数据，默认是最新一天
    /**
     * Tab ids in the order all, ship, return, video, photo. Each tab's tag is matched against a
     * key string in updateFilterButtons.
     */
    public final List filterViewIds;
    public final SimpleDateFormat dayFormat;
    public final SimpleDateFormat timeFormat;
    /**
     * Registered in the constructor because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    public final ActivityResultLauncher launcher;

    public RecordsFragment() {
        this.dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        this.records = CollectionsKt.emptyList();
        this.query = "";
        this.filterIndex = -1;
        this.filterViewIds = ArraysKt.asList(new Integer[]{R.id.tab_records_all, R.id.tab_records_ship, R.id.tab_records_return, R.id.tab_records_video, R.id.tab_records_photo});

        this.launcher = registerForActivityResult(new b0_2(2), new StoragePermissionListener(this));
        Checks.checkNotNullExpressionValue(this.launcher, "registerForActivityResult(...)");

        this.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Uses binary units, with thresholds 1024, 1048576 and 1073741824. For example 1572864 gives
     * "1.5 MB", 1536 gives "2 KB" because KB has no decimals and rounds half up, and 500 gives
     * "500 B". The decimal separator follows the default locale.
     */
    public static String formatSize(long size) {
        if (size >= 1073741824L) {
            Locale locale = Locale.getDefault();
            double gigabytes = size / 1.073741824E9d;
            Object[] args = new Object[1];
            Double value = Double.valueOf(gigabytes);
            Object[] argsCopy = Arrays.copyOf(args, 1);
            argsCopy[0] = value;
            return String.format(locale, "%.1f GB", argsCopy);
        }
        if (size >= 1048576) {
            Locale locale = Locale.getDefault();
            double megabytes = size / 1048576.0d;
            Object[] args = new Object[1];
            Double value = Double.valueOf(megabytes);
            Object[] argsCopy = Arrays.copyOf(args, 1);
            argsCopy[0] = value;
            return String.format(locale, "%.1f MB", argsCopy);
        }
        if (size >= 1024) {
            Locale locale = Locale.getDefault();
            double kilobytes = size / 1024.0d;
            Object[] args = new Object[1];
            Double value = Double.valueOf(kilobytes);
            Object[] argsCopy = Arrays.copyOf(args, 1);
            argsCopy[0] = value;
            return String.format(locale, "%.0f KB", argsCopy);
        }
        return size + " B";
    }

    public void refreshList() {
        // Without a view there is nothing to fill, so the query is skipped.
        if (getView() == null) return;

        Context cr = requireContext();
        Checks.checkNotNullExpressionValue(cr, "requireContext(...)");
        // Search text, filterIndex and typeFilter go to the repository, and only the day filter is
        // applied below.
        ArrayList allFiltered = ExpressRepository.queryRecords(cr, query, filterIndex, typeFilter);

        List<ExpressRecord> displayed;
        // 被选中的文件日期
        if (query.length() > 0 || selectedDate == null) {
            // A non-empty search, or no chosen day, shows every queried record, so a search spans
            // all days.
            displayed = allFiltered;
        } else {
            displayed = new ArrayList<>();
            for (Object rec : allFiltered) {
                String dStr = ((ExpressRecord) rec).createTime;
                // A createTime in "yyyy-MM-dd HH:mm:ss" form gives its "yyyy-MM-dd" part. A null
                // createTime never equals a non-null selectedDate, so such records are hidden
                // while a day is selected.
                String dbDate = dStr != null ? StringUtils.take(10, dStr) : null;
                if (Checks.areEqual(dbDate, selectedDate)) displayed.add((ExpressRecord) rec);
            }
        }

        if (displayed.isEmpty()) {
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            // The adapter is emptied rather than dropped, so a later non-empty result reuses it.
            if (adapter != null) { adapter.items.clear(); adapter.selectedIds.clear(); adapter.notifyDataSetChanged(); }
        } else {
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (emptyView != null) emptyView.setVisibility(View.GONE);

            // When the list is empty, the adapter is emptied (items and selection) and hidden.
            ScanAndAuthHandler itemClick = new ScanAndAuthHandler(this, 4);
            UsbCameraActions moreMenu = new UsbCameraActions(this, 1);
            DeferredAction selectionChanged = new DeferredAction(this, 1);
            // The three callbacks are built on every refresh but only go to a newly created
            // adapter. An existing adapter keeps the callbacks it was built with.
            FileListAdapter existing = adapter;
            if (existing == null) {
                // The adapter gets its own copy, so its clear and addAll below never change the
                // list returned by the query.
                adapter = new FileListAdapter(
                        CollectionUtils.copyToArrayList(displayed),
                        itemClick, moreMenu, selectionChanged);
                if (recyclerView != null) recyclerView.setAdapter(adapter);
            } else {
                ArrayList newItems = CollectionUtils.copyToArrayList(displayed);
                existing.items.clear();
                existing.items.addAll(newItems);
                AbstractCollection selected = existing.selectedIds;
                ArrayList newIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(newItems, 10));
                for (Object item : newItems) newIds.add(Long.valueOf(((ExpressRecord) item).recordId));
                // The selection is pruned to ids still shown. For example, selected {3, 7} with
                // new items 3 and 5 leaves {3}.
                selected.retainAll(CollectionUtils.toCollection(newIds));
                existing.notifyDataSetChanged();
            }

            FileListAdapter current = adapter;
            if (current != null) {
                // editMode decides the final state. Outside edit mode any selection is cleared,
                // even one kept by the pruning above.
                if (editMode) current.selectionMode = true;
                else {
                    current.selectionMode = false;
                    current.selectedIds.clear();
                }
                current.notifyDataSetChanged();
            }
        }

        // Runs after the adapter is refilled, so the selection count reflects the pruned
        // selection.
        updateCounts();

        // === 统计：全部记录数、结果数、占用空间 ===
        int displayCount = displayed.size();
        View rv = getView();
        if (rv != null) {
            TextView tvTotal = rv.findViewById(R.id.tv_total);
            // The total uses the full records list, while the count below uses the filtered and
            // day-narrowed list.
            tvTotal.setText(((List) records).size() + " 条");
            TextView tvCount = rv.findViewById(R.id.tv_count);
            tvCount.setText(displayCount + " 条");

            TextView tvDateLabel = rv.findViewById(R.id.tv_date);
            String label;
            // The label is the search-results text first, then the chosen day, then the
            // recent-records text when no day is set.
            if (query.length() > 0) label = "查询结果";
            else label = selectedDate != null ? selectedDate : "最近记录";
            tvDateLabel.setText(label);

            // 累计占用
            long totalBytes = 0;
            // Sums video file sizes over all records, whatever the filters. File.length returns 0
            // for a missing file, so deleted videos add nothing.
            for (Object rec : (Iterable) records) {
                String vp = ((ExpressRecord) rec).videoPath;
                if (vp != null) {
                    try {
                        totalBytes += new File(vp).length();
                    } catch (Throwable ignored) {
                    }
                }
            }
            TextView tvUsed = rv.findViewById(R.id.tv_used);
            tvUsed.setText(formatSize(totalBytes));

            // 剩余空间
            try {
                File dir = requireContext().getExternalFilesDir(null);
                // Falls back to internal storage when external files storage is unavailable.
                if (dir == null) dir = requireContext().getFilesDir();
                StatFs stat = new StatFs(dir.getAbsolutePath());
                long available = stat.getAvailableBytes();
                long total = stat.getTotalBytes();
                // Integer division truncates. For example, 64 GB total with 16 GB free gives (48 ×
                // 100) / 64 = 75, and a total of 0 gives 0.
                int usedPercent = total > 0 ? (int) (((total - available) * 100) / total) : 0;
                TextView tvRemain = rv.findViewById(R.id.tv_remain);
                tvRemain.setText(formatSize(available));
                TextView tvPercent = rv.findViewById(R.id.tv_remain_percent);
                tvPercent.setText(usedPercent + "%");
                ProgressBar pb = rv.findViewById(R.id.pb_usage);
                pb.setProgress(usedPercent);
            } catch (Throwable ignored) {
                TextView tvRemain = rv.findViewById(R.id.tv_remain);
                tvRemain.setText("—");
                TextView tvPercent = rv.findViewById(R.id.tv_remain_percent);
                tvPercent.setText("—");
                ProgressBar pb = rv.findViewById(R.id.pb_usage);
                pb.setProgress(0);
            }
        }
    }

    /**
     * Saves the record's file to the gallery. Records without a video path are ignored. The save
     * task runs on its own thread with the application context.
     */
    public void saveToGallery(ExpressRecord record) {
        String path = record.videoPath;
        if (path == null) return;

        // The task gets the application context, not the fragment's, along with the path and the
        // fragment.
        Context appCtx = requireContext().getApplicationContext();
        Context ctx = requireContext();
        // The queued toast is shown before the thread starts, so it appears whether or not the
        // save later succeeds.
        CameraUiUtils.showToast(ctx, ctx != null ? ctx.getString(R.string.records_upload_queued) : null, false);

        GallerySaveTask t = new GallerySaveTask(path, appCtx, this);
        new TaskThread(t).start();
    }

    public void cleanupExpired() {
        Context ctx = getContext();
        if (ctx == null) return;

        // Defaults to 90 days. A value of 0 or less skips deletion, but the list is still reloaded
        // below.
        int retentionDays = ctx.getSharedPreferences("galneto_settings", 0).getInt("video_retention_days", 90);
        if (retentionDays > 0) {
            // The long cast comes before the multiplication, because 90 days is 7,776,000,000 ms,
            // which is above Integer.MAX_VALUE.
            long cutoff = System.currentTimeMillis() - (long) retentionDays * 24 * 3600 * 1000;
            ArrayList toDelete = new ArrayList();
            ArrayList allRecords = ExpressRepository.queryRecords(ctx, null, -1, null);
            for (Object obj : allRecords) {
                ExpressRecord rec = (ExpressRecord) obj;
                // Records with state 2 are skipped, and so are records with no video path, a
                // missing file or no createTime.
                if (rec.state == 2) continue;
                String path = rec.videoPath;
                if (path == null) continue;
                File f = new File(path);
                if (!f.exists()) continue;

                String ts = rec.createTime;
                if (ts == null) continue;

                Object timeVal;
                try {
                    Date d = timeFormat.parse(ts);
                    timeVal = d != null ? d.getTime() : null;
                } catch (Throwable err) {
                    timeVal = new ErrorResult(err);
                }
                // A parse failure or a null date becomes null, and such a record is kept rather
                // than deleted.
                if (timeVal instanceof ErrorResult) timeVal = null;

                Long time = (Long) timeVal;
                if (time == null || time >= cutoff) continue;
                // Only ids whose file was actually deleted go to markCleaned, so a failed delete
                // leaves the record unchanged.
                if (f.delete()) toDelete.add(rec.recordId);
            }

            if (!toDelete.isEmpty()) {
                ExpressRepository.markCleaned(ctx, toDelete);
            }
        }
        // 清理完重新读最新列表
        records = ExpressRepository.queryRecords(ctx, null, -1, null);

        // 首次进入自动选中最新一天
        if (!initialized) {
            // firstOrNull gives null when getRecentRecords is empty, and refreshList then shows
            // all records.
            selectedDate = (String) CollectionUtils.firstOrNull(getRecentRecords());
        }
        refreshList();
    }

    public void setEditMode(boolean enable) {
        this.editMode = enable;
        FileListAdapter listAdapter = adapter;
        if (listAdapter != null) {
            listAdapter.selectionMode = enable;
            // Leaving edit mode discards the selection, so entering it again starts with nothing
            // selected.
            if (!enable) listAdapter.selectedIds.clear();
            listAdapter.notifyDataSetChanged();
        }
        View view = getView();
        if (view != null) {
            View bar = view.findViewById(R.id.ll_batch_actions);
            bar.setVisibility(enable ? View.VISIBLE : View.GONE);

            // 更新按钮文案/配色
            TextView btnEdit = view.findViewById(R.id.tv_edit);
            if (enable) {
                btnEdit.setText(getString(R.string.records_done));
                btnEdit.setTextColor(view.getResources().getColor(R.color.records_edit_done_fg, null));
                btnEdit.setBackgroundResource(R.drawable.galneto_bg_record_btn_green);
            } else {
                btnEdit.setText(getString(R.string.records_edit));
                btnEdit.setTextColor(view.getResources().getColor(R.color.records_edit_fg, null));
                btnEdit.setBackgroundResource(R.drawable.galneto_bg_record_btn);
            }

            // 更新全选按钮文字：未全选→全选（点击后全选），已全选→取消全选（点击后取消）
            MaterialButton btnSelAll = view.findViewById(R.id.btn_select_all);
            if (enable) {
                int selCount = adapter != null ? adapter.selectedIds.size() : 0;
                int totalCount = adapter != null ? adapter.items.size() : 0;
                // With no items, 0 >= 0 picks the deselect label here. updateCounts, called at the
                // end, requires total > 0 and so sets the select-all label in that case.
                boolean isAllSelected = selCount >= totalCount;
                btnSelAll.setText(getString(isAllSelected ? R.string.records_deselect_all : R.string.records_select_all));
            }
        }
        updateCounts();
    }

    public void applyTagSwitch(View view) {
        boolean enabled = requireContext().getApplicationContext()
                .getSharedPreferences("galneto_settings", 0)
                .getBoolean("tag_switch_enabled", true);
        view.findViewById(R.id.tab_records_ship).setVisibility(enabled ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tab_records_return).setVisibility(enabled ? View.VISIBLE : View.GONE);

        // If a now-hidden tab (index 0 or 1) is active, the filter resets to all and the list
        // reloads, so the results are not filtered by a tab the user cannot see. typeFilter is
        // cleared as well.
        if (!enabled && filterIndex >= 0 && filterIndex < 2) {
            filterIndex = -1;
            typeFilter = null;
            updateFilterButtons();
            refreshList();
        }
    }

    public void updateFilterButtons() {
        View view = getView();
        if (view == null) return;

        String sel;
        // filterIndex wins over typeFilter, and with neither set the key is "all".
        if (filterIndex == 0) sel = "ship";
        else if (filterIndex == 1) sel = "return";
        else if (Checks.areEqual(typeFilter, Boolean.TRUE)) sel = "video";
        else if (Checks.areEqual(typeFilter, Boolean.FALSE)) sel = "photo";
        else sel = "all";

        for (Object idObj : filterViewIds) {
            int id = ((Number) idObj).intValue();
            TextView tab = (TextView) view.findViewById(id);
            // A tab is active when its tag equals the key.
            boolean isSel = Checks.areEqual(tab.getTag(), sel);
            tab.setBackgroundResource(isSel ? R.drawable.galneto_bg_tab_active : R.drawable.galneto_bg_tab_inactive);
            // -1 is the color int for opaque white, used for the active tab's text.
            tab.setTextColor(isSel ? -1 : getResources().getColor(R.color.bottom_nav_inactive, null));
        }
    }

    public void updateCounts() {
        int selected = adapter != null ? adapter.selectedIds.size() : 0;
        int total = adapter != null ? adapter.items.size() : 0;
        View view = getView();
        if (view != null) {
            TextView tvSelCount = view.findViewById(R.id.tv_sel_count);
            if (tvSelCount != null) {
                // The count is written whether or not edit mode is on.
                tvSelCount.setText(getString(R.string.records_select_count, selected));
            }
        }
        // The select-all label only matters in edit mode, where the button is visible.
        if (!editMode) return;

        View btn = getView();
        MaterialButton btnSelAll = null;
        if (btn != null) btnSelAll = btn.findViewById(R.id.btn_select_all);
        if (btnSelAll != null) {
            // For example, 3 of 3 selected shows the deselect label, 2 of 3 shows select-all, and
            // an empty list always shows select-all.
            boolean isAll = total > 0 && selected >= total;
            btnSelAll.setText(getString(isAll ? R.string.records_deselect_all : R.string.records_select_all));
        }
    }

    public List<String> getRecentRecords() {
        Calendar cal = Calendar.getInstance();
        // Field 6 is Calendar.DAY_OF_YEAR, so the cutoff is 30 days before now, formatted as
        // yyyy-MM-dd.
        cal.add(6, -30);
        String cutoffDate = this.dayFormat.format(cal.getTime());
        Iterable recordsSeq = (Iterable) this.records;
        Checks.checkNotNullParameter(recordsSeq, "<this>");
        SequenceWrapper s1 = new SequenceWrapper(recordsSeq, 0);
        ScanAndAuthHandler listenerStringInputSubmit = new ScanAndAuthHandler(cutoffDate, 3);
        TransformSequence s2 = new TransformSequence(s1, listenerStringInputSubmit, 2);
        ValueFormatter functionDateTakeString = new ValueFormatter(10);
        TransformSequence s3 = new TransformSequence(s2, functionDateTakeString, 4);
        ValueFormatter functionDateSubstring2 = new ValueFormatter(13);
        TransformSequence s4 = new TransformSequence(s3, functionDateSubstring2, 1);
        // The wrapped steps run over records with cutoffDate as a parameter, and
        // SequencesKt.toList collects the result into the list returned.
        SequenceWrapper distinct = new SequenceWrapper(s4, 2);
        return (List) SequencesKt.toList(distinct);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Checks.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.galneto_fragment_records, container, false);
        // Kept in fields for refreshList and onViewCreated, which null-check them.
        recyclerView = view.findViewById(R.id.rv_files);
        emptyView = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the next refreshList create a new one and set it on the new
        // RecyclerView.
        adapter = null;
        recyclerView = null;
        emptyView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // The tag switch and cleanup run on every resume, so the list and the storage figures are
        // reloaded each time.
        if (view != null) applyTagSwitch(view);
        cleanupExpired();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Checks.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        if (recyclerView != null) {
            requireContext();
            // Orientation 1 is vertical, and the list is not reversed.
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), 1, false));
        }

        // 为根容器设置窗口内边距监听
        View rootContainer = view.findViewById(R.id.records_root_content);
        StoragePermissionListener bottomInsetListener = new StoragePermissionListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, bottomInsetListener);

        // 搜索提交
        EditText editText = view.findViewById(R.id.et_search);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The search field uses the search IME action, and its submit is handled by
        // InputSubmitListener.
        editText.setOnEditorActionListener(new InputSubmitListener(this));
        View editSearchIcon = view.findViewById(R.id.iv_edit_search);
        editSearchIcon.setOnClickListener(new SwitchClickListener(1, this, editText));

        // Refresh, edit, select-all and selection count share one listener class, told apart by
        // codes 0 to 3.
        view.findViewById(R.id.tv_refresh).setOnClickListener(new RecordsActionListener(this, 0));
        view.findViewById(R.id.tv_edit).setOnClickListener(new RecordsActionListener(this, 1));
        view.findViewById(R.id.btn_select_all).setOnClickListener(new RecordsActionListener(this, 2));
        view.findViewById(R.id.tv_sel_count).setOnClickListener(new RecordsActionListener(this, 3));

        for (Object idObj : filterViewIds) {
            int id = ((Number) idObj).intValue();
            TextView tab = view.findViewById(id);
            // Every filter tab gets code 4, so a single handler serves all five tabs.
            tab.setOnClickListener(new RecordsActionListener(this, 4));
        }

        updateFilterButtons();
        // Runs before cleanupExpired, so a reset to all caused by the tag switch applies before
        // the first full refresh.
        applyTagSwitch(view);

        // 下拉刷新
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new RecordsRefreshListener(this, swipeRefresh));
        }

        // The first fill of the list happens here, so it shows before onResume runs cleanup again.
        cleanupExpired();
    }
}
