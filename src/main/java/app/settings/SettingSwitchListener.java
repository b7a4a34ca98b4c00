/*
 * Stores one switch state as a boolean in the galneto_settings preferences, under a key fixed by
 * type, through the application context. f receives the new state as a Boolean, saves it with
 * apply(), and returns the same T2.g_2.c value from every branch. The save_to_gallery branch also
 * shows a toast when the switch is turned on.
 */
package app.settings;

import app.camera.util.CameraUiUtils;

import android.content.Context;

/**
 * type picks which galneto_settings boolean the switch writes. Any value outside 0 to 9 writes
 * save_to_gallery.
 */
public final class SettingSwitchListener implements f3.l_2 {
    /**
     * Fixed at construction, so each switch needs its own listener with the matching type. For
     * example, type 7 always writes video_watermark and type 12 writes save_to_gallery.
     */
    public final int type;
    public final Context context;

    public SettingSwitchListener(int type, Context context) {
        this.type = type;
        this.context = context;
    }

    /**
     * Called with the switch's new state. The key written depends only on type, never on the
     * value.
     */
    @Override
    public final Object f(Object obj) {
        // obj must be a non-null Boolean. Any other value throws on the cast or unboxing before
        // anything is written.
        boolean enabled = ((Boolean) obj).booleanValue();
        // Each case writes exactly one key and leaves every other key untouched, so two switches
        // never overwrite each other's value.
        switch (this.type) {
            case 0:
                // Mode 0 is MODE_PRIVATE. apply() updates memory at once and writes to disk in the
                // background. These keys must match the names the rest of the app reads from
                // galneto_settings.
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("loop_record", enabled).apply();
                return T2.g_2.c;
            case 1:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("builtin_compat_record", enabled).apply();
                return T2.g_2.c;
            case 2:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("no_repeat_record", enabled).apply();
                return T2.g_2.c;
            case 3:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("scan_verify_enabled", enabled).apply();
                return T2.g_2.c;
            case 4:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("barcode_1d_only", enabled).apply();
                return T2.g_2.c;
            case 5:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("voice_prompt_enabled", enabled).apply();
                return T2.g_2.c;
            case 6:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("photo_during_recording", enabled).apply();
                return T2.g_2.c;
            case 7:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("video_watermark", enabled).apply();
                return T2.g_2.c;
            case 8:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("record_audio", enabled).apply();
                return T2.g_2.c;
            case 9:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("tag_switch_enabled", enabled).apply();
                return T2.g_2.c;
            // Writes save_to_gallery for every type outside 0 to 9, including negative values.
            default:
                this.context.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("save_to_gallery", enabled).apply();
                // Only turning the switch on shows the toast. Turning it off writes false with no
                // message.
                if (enabled) {
                    CameraUiUtils.showToast(this.context, "视频将直接保存在相册 DCIM/商家举证助手 目录，可被网盘同步", true);
                }
                return T2.g_2.c;
        }
    }
}
