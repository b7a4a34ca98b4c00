package app.update.check;

import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.miriza.sellerhelper.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.auth.DialogClickListener;
import app.camera.util.CameraUiUtils;
import app.crash.Logger;

/**
 * The update check, by kind. 0 (on PendingInstall.executor): reads the update server's manifest
 * (update.json under the string resource report_server_url) and compares its versionCode with the
 * installed one. 1 (main thread): offers the newer version; its button starts the download
 * (DialogClickListener default kind). 2 (main thread): shows message as a toast.
 */
public final class UpdateChecker implements Runnable {
    public final FragmentActivity activity;
    public final int kind;
    public final UpdateInfo info;
    public final String message;

    public UpdateChecker(FragmentActivity activity, int kind) {
        this(activity, kind, null, null);
    }

    public UpdateChecker(FragmentActivity activity, int kind, UpdateInfo info, String message) {
        this.activity = activity;
        this.kind = kind;
        this.info = info;
        this.message = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                UpdateChecker next;
                try {
                    URL manifestUrl = new URL(activity.getString(R.string.report_server_url) + "/update.json");
                    UpdateInfo latest = UpdateInfo.parse(fetch(manifestUrl), manifestUrl);
                    PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    next = latest.versionCode > pi.getLongVersionCode()
                            ? new UpdateChecker(activity, 1, latest, null)
                            : new UpdateChecker(activity, 2, null, "已是最新版本");
                } catch (Throwable t) {
                    Logger.w("UPDATE", "update check failed", t);
                    next = new UpdateChecker(activity, 2, null, "检查更新失败：" + t.getMessage());
                }
                activity.runOnUiThread(next);
                return;
            case 1:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 V" + info.versionName)
                        .setMessage(info.notes.isEmpty() ? "是否下载并安装新版本？" : info.notes)
                        .setPositiveButton("立即更新", new DialogClickListener(5, activity, info));
                if (info.mandatory) {
                    builder.setCancelable(false);
                } else {
                    builder.setNegativeButton("以后再说", null);
                }
                builder.show();
                return;
            default:
                CameraUiUtils.showToast(activity, message, false);
        }
    }

    static String fetch(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
