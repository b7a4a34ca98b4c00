package app.update.check;

import org.json.JSONObject;

import java.net.URL;

/**
 * A version offered by the update server's manifest: {"versionCode", "versionName", "url" (the
 * APK, absolute or relative to the manifest), "mandatory", "notes"}.
 */
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String url;
    public final boolean mandatory;
    public final String notes;

    public UpdateInfo(long versionCode, String versionName, String url, boolean mandatory, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.mandatory = mandatory;
        this.notes = notes;
    }

    /** Reads the manifest; a relative APK url is resolved against the manifest's own address. */
    public static UpdateInfo parse(String json, URL manifestUrl) throws Exception {
        JSONObject o = new JSONObject(json);
        String apk = new URL(manifestUrl, o.getString("url")).toString();
        return new UpdateInfo(o.getLong("versionCode"), o.optString("versionName", ""), apk,
                o.optBoolean("mandatory", false), o.optString("notes", ""));
    }
}
