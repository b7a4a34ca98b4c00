/*
 * Saves the number confirmed in a settings input dialog and refreshes the row label: setting 0 is
 * the scan interval, 1 the maximum video duration, and any other value the video retention period.
 * Each branch clamps again before writing, so a value that skipped the dialog's own clamp still
 * lands in range. Every branch then returns SuccessResult.INSTANCE.
 */
package app.settings;

import android.content.Context;
import android.widget.TextView;

import result.SuccessResult;
import app.exec.RangeUtils;
import functions.BooleanCallback;

public final class ValueInputCallback implements BooleanCallback {

    public final int setting;

    public final Context context;

    public final TextView valueLabel;

    public ValueInputCallback(Context context, SettingsFragment settingsFragment, TextView valueLabel, int setting) {
        this.setting = setting;
        this.context = context;
        this.valueLabel = valueLabel;
    }

    @Override // app.functions.BooleanCallback
    public final Object accept(Object obj) {
        switch (this.setting) {
            case 0:
                int intervalSec = ((Integer) obj).intValue();
                Context context = this.context;
                // Multiplying by 1000L makes the product long, so large second counts do not
                // overflow int; 5000 s gives 5,000,000 ms, which is clamped to 3,600,000.
                long intervalMs = RangeUtils.clampLong(intervalSec * 1000L, 5000L, 3600000L);
                context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putLong("scan_interval_ms", intervalMs).apply();
                SettingsFragment.bindIntervalLabel(this.valueLabel, context);
                break;
            case 1:
                int durationSec = ((Integer) obj).intValue();
                Context durationContext = this.context;
                int clampedDuration = RangeUtils.clampInt(durationSec, 10, 7200);
                durationContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("max_video_duration_sec", clampedDuration).apply();
                // apply() updates the in-memory preferences at once, so this read-back returns the
                // value just written; 3600 is only the fallback.
                this.valueLabel.setText(String.valueOf(durationContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("max_video_duration_sec", 3600)));
                break;
            default:
                int retentionDays = ((Integer) obj).intValue();
                Context retentionContext = this.context;
                int clampedDays = RangeUtils.clampInt(retentionDays, 1, 365);
                retentionContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("video_retention_days", clampedDays).apply();
                // Same read-back as for the duration, with 90 days as the fallback.
                this.valueLabel.setText(String.valueOf(retentionContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("video_retention_days", 90)));
                break;
        }
        return SuccessResult.INSTANCE;
    }
}
