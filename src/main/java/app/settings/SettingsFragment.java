/*
 * Builds a settings screen that reads each value from the "galneto_settings" shared preferences,
 * shows it in a label or switch, and hands edits to listener classes that receive the context, the
 * target view and a small integer selecting their action. onCreate registers a storage-permission
 * launcher, and saveBitmap uses it on API levels below 29 when write permission is missing, first
 * keeping the bitmap in pendingBitmap. onViewCreated wires every row once, while onResume
 * re-applies section visibility from the activation state and starts a pending APK install once
 * installs are allowed. showNumberInputDialog builds a numeric entry dialog and passes the bounds,
 * label resource and callback to its confirm listener.
 */
package app.settings;

import android.content.pm.PackageManager;
import app.camera.BackgroundTask;
import app.camera.util.CameraUiUtils;
import app.chip.ChipCheckedListener;
import app.exec.RangeUtils;
import app.files.SwitchClickListener;
import app.auth2.AuthManager;
import app.update.check.PendingInstall;

import androidx.activity.result.ActivityResultLauncher;

import com.miriza.sellerhelper.R;

import e.f;

import f3.l_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.b0_2;

import com.google.android.material.button.MaterialButton;

import java.io.File;

public final class SettingsFragment extends Fragment {

    /**
     * Assigned in onCreate and launched by saveBitmap, so saveBitmap must not run before onCreate
     * or this is still null.
     */
    public ActivityResultLauncher storagePermissionLauncher;
    /**
     * Set only when saveBitmap has to wait for the storage permission, so the bitmap is still held
     * when the request returns.
     */
    public Bitmap pendingBitmap;

    /**
     * Always reads original_stop_delay_sec (default 2), clamps it to 0..5, then shows the label at
     * the first position whose value matches; values and labels must be parallel and labels
     * non-empty. With onViewCreated's arrays, a stored 7 clamps to 5 and shows index 4, while a
     * stored 1 matches nothing.
     */
    public static void selectLabel(Context context, TextView textView, int[] values, String[] labels) {
        int delay = RangeUtils.clamp(context.getSharedPreferences("galneto_settings", 0).getInt("original_stop_delay_sec", 2), 0, 5);
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (delay == values[i]) {
                index = i;
                break;
            }
        }
        // An unmatched delay falls back to the first label, so the stored 1 above displays the
        // "none" label.
        if (index < 0) {
            index = 0;
        }
        textView.setText(labels[index]);
    }

    /**
     * The checked state is set before the listener is attached, so the initial value does not
     * reach the listener as a user change.
     */
    public static void bindSwitch(View view, int switchId, boolean checked, l_2 listener) {
        CompoundButton compoundButton = (CompoundButton) view.findViewById(switchId);
        compoundButton.setChecked(checked);
        compoundButton.setOnCheckedChangeListener(new ChipCheckedListener(listener, 1));
    }

    /**
     * Only a stored 5 selects options[1]; the default 3 and any other value select options[0], so
     * options needs at least two entries.
     */
    public static void bindFpsLabel(TextView textView, Context context, app.common.LogField[] options) {
        int fps = context.getSharedPreferences("galneto_settings", 0).getInt("scan_fps", 3);
        textView.setText((CharSequence) options[fps == 5 ? 1 : 0].a);
    }

    public static void bindIntervalLabel(TextView textView, Context context) {
        // Stored in milliseconds; integer division shows whole seconds, e.g. the default 10000
        // gives "10" and 1500 gives "1".
        long interval = context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getLong("scan_interval_ms", 10000L);
        textView.setText(String.valueOf(interval / 1000L));
    }

    /**
     * When activation is needed every listed section gets visibility 8 (GONE), otherwise 0
     * (VISIBLE); each id must exist in view or findViewById returns null and the loop throws.
     */
    public final void updateSectionVisibility(View view) {
        boolean needsActivation = AuthManager.INSTANCE.needsActivation(requireContext());
        int[] ids = {
            R.id.sec_features, R.id.sec_storage,
            R.id.sec_record_basic, R.id.sec_record_audio, R.id.sec_record_limit,
            R.id.sec_scan, R.id.sec_theme, R.id.sec_about
        };
        for (int id : ids) {
            view.findViewById(id).setVisibility(needsActivation ? 8 : 0);
        }
    }

    public final int dpToPx(int dp) {
        // The cast truncates toward zero: 16 dp at density 2.75 is 44.0 px, and 10 dp at 1.5 is 15
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final void saveBitmap(Bitmap bitmap) {
        Context context = requireContext();
        // On API 28 and below the legacy write permission is required; without it the save is
        // deferred to the permission callback and nothing is written here.
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            this.pendingBitmap = bitmap;
            ActivityResultLauncher launcher = this.storagePermissionLauncher;
            launcher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        // With permission (or on API 29+) a toast is shown and BackgroundTask, built with tag 11,
        // does the save off the main thread.
        CameraUiUtils.showToast(context, "正在保存…", false);
        new Thread(new BackgroundTask(this, context, bitmap, 11)).start();
    }

    public final void showNumberInputDialog(String title, int defaultValue, int minVal, int maxVal, int labelResId, l_2 onConfirm) {
        Context context = requireContext();

        EditText editText = new EditText(context);
        // Input type 2 is InputType.TYPE_CLASS_NUMBER and gravity 17 is Gravity.CENTER; the
        // selection is placed after the prefilled default so typing appends.
        editText.setInputType(2);
        editText.setText(String.valueOf(defaultValue));
        editText.setSelection(editText.getText().length());
        editText.setGravity(17);
        editText.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        editText.setBackgroundResource(R.drawable.bg_settings_row_highlight);
        int dp16 = dpToPx(16);
        int dp12 = dpToPx(12);
        editText.setPadding(dp16, dp12, dp16, dp12);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int dp24 = dpToPx(24);
        linearLayout.setPadding(dp24, dpToPx(8), dp24, 0);
        linearLayout.addView(editText);

        f alertBuilder = new f(context);
        e.b_2 alertController = (e.b_2) alertBuilder.c;
        alertController.d = title;
        alertController.p = linearLayout;
        alertController.u = false;

        // Range checking and the callback are left to IntInputConfirmListener, which gets the
        // field, both bounds, the label resource and onConfirm; the cancel button has no listener.
        alertBuilder.e("确定", new IntInputConfirmListener(editText, minVal, maxVal, context, this, labelResId, onConfirm));
        alertBuilder.c("取消", null);
        alertBuilder.h();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API requires registration before the fragment is started, which is
        // why this happens in onCreate rather than when saveBitmap runs.
        ActivityResultLauncher launcher = registerForActivityResult(new b0_2(2),
            new StoragePermissionHandler(this));
        this.storagePermissionLauncher = launcher;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // getView can be null if the view is not created; refreshing here picks up activation
        // changes made while the screen was away.
        View view = getView();
        if (view != null) {
            updateSectionVisibility(view);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // PendingInstall.file is shared static state; it is cleared before installing so a
            // later resume does not start the same install again.
            File pendingApk = PendingInstall.file;
            // Below API 26 the install starts at once; from 26 it waits until the user has allowed
            // this app to request package installs, so returning from that settings page triggers
            // it.
            if (pendingApk != null && (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls())) {
                PendingInstall.file = null;
                CameraUiUtils.installApk(activity, pendingApk);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scrollView = view.findViewById(R.id.settings_scroll);
        StoragePermissionHandler storagePermissionHandler = new StoragePermissionHandler(this);
        // The same StoragePermissionHandler class that receives the permission result also serves
        // as the window-insets listener for the scroll view.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, storagePermissionHandler);
        Context context = requireContext();

        TextView intervalView = (TextView) view.findViewById(R.id.tv_scan_interval);
        bindIntervalLabel(intervalView, context);
        // SettingsRowClickListener is shared by three rows; its last argument, 0 here, 1 for
        // maximum duration and 2 for retention, picks which value it edits.
        view.findViewById(R.id.row_scan_interval).setOnClickListener(new SettingsRowClickListener(this, context, intervalView, 0));

        TextView tvEndModeValue = (TextView) view.findViewById(R.id.tv_end_mode_value);
        String stopOriginal = getString(R.string.end_mode_stop_original);
        T2.b_2[] endModeOptions = {new T2.b_2(stopOriginal, getString(R.string.end_mode_stop_original_desc)),
            new T2.b_2(getString(R.string.end_mode_single_photo), getString(R.string.end_mode_single_photo_desc)),
            new T2.b_2(getString(R.string.end_mode_last_photo), getString(R.string.end_mode_last_photo_desc))};
        // Stored mode 0 shows option 0, mode 2 option 1, any other mode option 2.
        int endMode = context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("end_recording_mode", 1);
        tvEndModeValue.setText((CharSequence) endModeOptions[endMode != 0 ? endMode != 2 ? 2 : 1 : 0].a);
        // The array maps option position to stored mode, the inverse of the display rule above:
        // option 1 stores 2 and option 2 stores 1, so the default mode 1 shows option 2.
        view.findViewById(R.id.row_end_mode).setOnClickListener(
            new ModeDialogClickListener(this, context, endModeOptions, new int[]{0, 2, 1}, tvEndModeValue));
        TextView delayView = (TextView) view.findViewById(R.id.tv_original_stop_delay);
        View delayRow = view.findViewById(R.id.row_original_stop_delay);
        String[] delayLabels = {getString(R.string.original_stop_delay_none),
            getString(R.string.seconds_suffix, 2),
            getString(R.string.seconds_suffix, 3),
            getString(R.string.seconds_suffix, 4),
            getString(R.string.seconds_suffix, 5)};
        // Parallel to delayLabels; there is no entry for 1, so the clamped range 0..5 is only
        // partly covered.
        int[] delayValues = {0, 2, 3, 4, 5};
        View.OnClickListener delayClickListener = new ChoiceDialogClickListener(context, delayView, delayValues, delayLabels);
        // The label is filled before the row listener is attached, so the row opens showing the
        // stored choice.
        selectLabel(context, delayView, delayValues, delayLabels);
        delayRow.setOnClickListener(delayClickListener);
        // SettingSwitchListener's first argument picks the preference it writes; across the screen
        // the values 0 through 10 are each used once, and each switch's default must match the one
        // read here.
        bindSwitch(view, R.id.switch_no_repeat_record, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("no_repeat_record", false), new SettingSwitchListener(2, context));
        bindSwitch(view, R.id.switch_scan_verify, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("scan_verify_enabled", false), new SettingSwitchListener(3, context));
        bindSwitch(view, R.id.switch_1d_only, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("barcode_1d_only", true), new SettingSwitchListener(4, context));

        TextView fpsView = (TextView) view.findViewById(R.id.tv_scan_fps_value);
        T2.b_2[] fpsOptions = {new T2.b_2(getString(R.string.scan_fps_3), getString(R.string.scan_fps_3_desc)),
            new T2.b_2(getString(R.string.scan_fps_5), getString(R.string.scan_fps_5_desc))};
            // Option positions 0 and 1 store frame rates 3 and 5, matching bindFpsLabel's rule
            // that only 5 selects the second option.
            View.OnClickListener fpsClickListener = new ModeDialogClickListener(context, fpsOptions, new int[]{3, 5}, this, fpsView);
            bindFpsLabel(fpsView, context, fpsOptions);
            view.findViewById(R.id.row_scan_fps).setOnClickListener(fpsClickListener);
            TextView engineView = (TextView) view.findViewById(R.id.tv_scan_engine_value);
            T2.b_2[] scanEngineOptions = {
            new T2.b_2(getString(R.string.scan_engine_1), ""),
            new T2.b_2(getString(R.string.scan_engine_2), "")
            };
            view.findViewById(R.id.row_scan_engine).setOnClickListener(
            new ChoiceDialogClickListener(context, scanEngineOptions, new int[]{0, 1}, engineView));
            int selectedEngine = context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("scan_engine", 0);
            // Any stored engine other than 1, including the default 0, shows the first option.
            engineView.setText((CharSequence) (selectedEngine == 1 ? scanEngineOptions[1] : scanEngineOptions[0]).a);

        bindSwitch(view, R.id.switch_voice_prompt, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("voice_prompt_enabled", true), new SettingSwitchListener(5, context));
        bindSwitch(view, R.id.switch_photo_during_recording, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("photo_during_recording", false), new SettingSwitchListener(6, context));
        bindSwitch(view, R.id.switch_video_watermark, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("video_watermark", true), new SettingSwitchListener(7, context));
        bindSwitch(view, R.id.switch_record_audio, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("record_audio", false), new SettingSwitchListener(8, context));
        // Unlike the other switches, the HDR switch state comes from RangeUtils.isFeatureEnabled
        // instead of a direct preference read.
        bindSwitch(view, R.id.switch_hlg_hdr, RangeUtils.isFeatureEnabled(context), new SettingSwitchListener(9, context));
        TextView tvMaxDuration = (TextView) view.findViewById(R.id.tv_max_video_duration);
        // Shown in seconds; with no stored value the default is 3600.
        tvMaxDuration.setText(String.valueOf(context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("max_video_duration_sec", 3600)));
        view.findViewById(R.id.row_max_video_duration).setOnClickListener(new SettingsRowClickListener(this, context, tvMaxDuration, 1));
        TextView retentionView = (TextView) view.findViewById(R.id.tv_max_video_duration_label);
        // The view named tv_max_video_duration_label holds the retention days, default 90, and
        // row_video_retention edits it with mode 2.
        retentionView.setText(String.valueOf(context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("video_retention_days", 90)));
        view.findViewById(R.id.row_video_retention).setOnClickListener(new SettingsRowClickListener(this, context, retentionView, 2));
        bindSwitch(view, R.id.switch_save_to_gallery, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("save_to_gallery", true), new SettingSwitchListener(10, context));
        bindSwitch(view, R.id.switch_loop_record, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("loop_record", true), new SettingSwitchListener(0, context));
        bindSwitch(view, R.id.switch_builtin_compat_record, context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("builtin_compat_record", false), new SettingSwitchListener(1, context));
        // Forced visible here, whatever the layout declares.
        view.findViewById(R.id.row_scan_history).setVisibility(View.VISIBLE);
        view.findViewById(R.id.row_scan_history).setOnClickListener(new ClickActionListener(context, 0));
        ((TextView) view.findViewById(R.id.tv_update_check_label)).setText("检查更新（V2.2.27）");
        // SwitchClickListener with tag 2 handles the update-check row and receives this fragment
        // as well as the context.
        view.findViewById(R.id.row_update_check).setOnClickListener(
            new SwitchClickListener(2, this, context));
        // ContactOrThemeClickListener is shared: tag 0 for the contact row and tag 1 for the theme
        // button below.
        view.findViewById(R.id.row_contact).setOnClickListener(new ContactOrThemeClickListener(this, 0));
        // Applied once at creation; onResume repeats it so activation changes show without
        // rebuilding the view.
        updateSectionVisibility(view);
        MaterialButton materialButton = (MaterialButton) view.findViewById(R.id.btn_theme_toggle);
        Context themeContext = requireContext();
        int currentMode = themeContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("theme_mode", 0);
        // A stored theme_mode of 1 labels the button with the light theme, any other value
        // including the default 0 with the dark theme.
        materialButton.setText(currentMode == 1 ? "浅色主题" : "深色主题");
        materialButton.setOnClickListener(new ContactOrThemeClickListener(this, 1));
    }
}
