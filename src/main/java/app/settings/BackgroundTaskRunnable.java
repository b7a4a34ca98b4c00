package app.settings;

import android.view.View;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.camera.util.CameraUiUtils;
import app.crash.Logger;
import app.update.check.PendingInstall;
import app.update.check.UpdateInfo;
import g3.n_2;

/**
 * Kind 0 (main thread): the contact image has loaded: it goes into the holder the save button
 * reads and replaces the spinner in the dialog. Kind 1 (PendingInstall.executor): downloads the
 * update's APK into PendingInstall.downloadDir with progress in the dialog, then offers the
 * install (after the "install unknown apps" permission when it is still missing; the settings tab
 * installs on resume).
 */
public final class BackgroundTaskRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final int kind;

    public BackgroundTaskRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            Dialog dialog = (Dialog) first;
            Bitmap bitmap = (Bitmap) third;
            ((n_2) second).a = bitmap;
            if (!dialog.isShowing()) {
                return;
            }
            ((ProgressBar) fourth).setVisibility(View.GONE);
            ImageView imageView = (ImageView) fifth;
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            return;
        }
        Context context = (Context) first;
        UpdateInfo info = (UpdateInfo) second;
        Dialog dialog = (Dialog) third;
        ProgressBar progressBar = (ProgressBar) fourth;
        TextView textView = (TextView) fifth;
        File dir = PendingInstall.downloadDir;
        if (dir == null) {
            File external = context.getExternalFilesDir("update");
            dir = external != null ? external : new File(context.getFilesDir(), "update");
            PendingInstall.downloadDir = dir;
        }
        File apk = new File(dir, "update-" + info.versionCode + ".apk");
        File part = new File(dir, apk.getName() + ".part");
        try {
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                long total = conn.getContentLengthLong();
                long done = 0;
                int shown = -1;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : -1;
                        if (percent != shown) {
                            shown = percent;
                            final String label = percent >= 0 ? "已下载 " + percent + "%" : "已下载 " + (done / 1024) + " KB";
                            final int value = percent;
                            progressBar.post(() -> {
                                progressBar.setIndeterminate(value < 0);
                                if (value >= 0) progressBar.setProgress(value);
                                textView.setText(label);
                            });
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            apk.delete();
            if (!part.renameTo(apk)) {
                throw new IOException("无法保存安装包");
            }
            PendingInstall.file = apk;
            progressBar.post(() -> {
                dialog.dismiss();
                offerInstall(context);
            });
        } catch (Throwable t) {
            part.delete();
            Logger.w("UPDATE", "download failed", t);
            progressBar.post(() -> {
                dialog.dismiss();
                CameraUiUtils.showToast(context, "下载失败：" + t.getMessage(), true);
            });
        }
    }

    /** Installs now when allowed; otherwise asks for the permission and leaves the APK pending for onResume. */
    static void offerInstall(Context context) {
        File apk = PendingInstall.file;
        if (apk == null || !(context instanceof FragmentActivity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            CameraUiUtils.showToast(context, "请允许安装未知应用，返回后自动安装", true);
            try {
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Throwable ignored) {
            }
            return;
        }
        PendingInstall.file = null;
        CameraUiUtils.installApk((FragmentActivity) activity, apk);
    }
}
