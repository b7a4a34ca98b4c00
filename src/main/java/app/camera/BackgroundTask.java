/*
 * run casts first, second and third by kind, so each caller must pass the matching types in that
 * order. Results reach the main thread by posting: kind 1 posts a DeferredRunnable through the
 * engine's handler, and kinds 11 and 17 post an ErrorNotice through a new main-looper Handler.
 * Kind 5 builds a dialog, so it must itself run on the main thread. Any kind not listed, including
 * 29 and the 30 set by the three-argument constructor, completes the Completer in third with null.
 */
package app.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.UVCControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import app.completer.Completer;
import app.crash.Logger;
import app.galneto.UsbCameraActions;
import app.galneto.UsbCameraFragment;
import app.scan.BarcodeScanProcessor;
import app.settings.SettingsFragment;
import app.uvc.DeferredRunnable;
import app.uvc.UvcEngine;

/**
 * Work handed to another thread, by kind:
 * 1 reads the USB camera's auto-focus state off the main thread and hands it to the fragment;
 * 4 grabs the USB preview TextureView and scans it for a barcode;
 * 5 (main) shows the diagnostics of a failed video transcode;
 * 11 saves the contact image to the gallery;
 * 16, 29 and the three-argument form are CameraX completions (surface update, screen flash, GL
 * renderer set-up): the stand-in CameraX has no GL pipeline or screen flash, so they complete;
 * 17 uploads the debug log to the report server (once per run, see ClickActionListener).
 */
public final class BackgroundTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    /** GL renderer initialisation (CameraX surface processor): target, config, completer. */
    public BackgroundTask(Object target, Object config, Object completer) {
        this(target, config, completer, 30);
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                CameraHelper helper = (CameraHelper) first;
                UvcEngine engine = (UvcEngine) second;
                UsbCameraActions actions = (UsbCameraActions) third;
                Boolean state = null;
                boolean readable = false;
                try {
                    UVCControl control = helper.getUVCControl();
                    // The state is read only when auto focus is supported; otherwise, or after an
                    // error, state stays null and readable stays false.
                    if (control != null && control.isFocusAutoEnable()) {
                        state = control.getFocusAuto();
                        readable = true;
                    }
                } catch (Throwable t) {
                    Logger.w("CAM", "auto focus read failed", t);
                }
                // The state is stored on the engine before posting, so it is already set when the
                // posted runnable runs.
                engine.autoFocusState = state;
                engine.mainHandler.post(new DeferredRunnable(0, actions, state, readable));
                return;
            }
            case 4: {
                TextureView texture = (TextureView) first;
                BarcodeScanProcessor scanner = (BarcodeScanProcessor) third;
                // getBitmap copies the current frame or returns null when the texture is not
                // ready, in which case nothing is scanned.
                Bitmap bitmap = texture.getBitmap();
                if (bitmap != null) {
                    scanner.scanBitmap(bitmap, 0, null, false);
                }
                return;
            }
            case 5: {
                UsbCameraFragment fragment = (UsbCameraFragment) first;
                String diagText = (String) second;
                File diagOut = (File) third;
                FragmentActivity activity = fragment.getActivity();
                // A detached or finishing fragment has no window to show a dialog on, so the
                // report is dropped.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Reports over 1500 characters are cut to 1500 plus an ellipsis, so a
                // 2000-character report shows 1501.
                String text = diagText.length() > 1500 ? diagText.substring(0, 1500) + "…" : diagText;
                new AlertDialog.Builder(activity)
                        .setTitle("视频处理失败")
                        .setMessage(text + "\n\n诊断信息已保存：" + diagOut.getAbsolutePath())
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }
            case 11: {
                SettingsFragment fragment = (SettingsFragment) first;
                Context context = (Context) second;
                Bitmap bitmap = (Bitmap) third;
                String message;
                try {
                    // The millisecond timestamp gives each save its own name unless two saves land
                    // in the same millisecond.
                    saveToGallery(context, bitmap, "contact_" + System.currentTimeMillis() + ".jpg");
                    message = "已保存到相册";
                } catch (Throwable t) {
                    Logger.w("SETTINGS", "save image failed", t);
                    message = "保存失败：" + t.getMessage();
                }
                // This branch runs off the main thread, so the notice goes through the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new ErrorNotice(29, context, message));
                return;
            }
            case 16:
                ((AtomicBoolean) first).set(true);
                return;
            case 17: {
                String url = (String) first;
                File file = (File) second;
                Context context = (Context) third;
                String message;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    // Allows 8 seconds to connect and 15 to read; a timeout lands in the catch
                    // with its message.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-ndjson; charset=UTF-8");
                    // Sends the file size up front and streams without buffering the body; exactly
                    // file.length() bytes must then be written or the request fails.
                    conn.setFixedLengthStreamingMode(file.length());
                    try {
                        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                            byte[] buf = new byte[16384];
                            int n;
                            // Copies in 16 KB blocks until read returns -1; both streams close
                            // before the response code is read.
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                        }
                        int code = conn.getResponseCode();
                        // Only 200 counts as sent; 204 or 500, for example, report their code.
                        message = code == 200 ? "日志已发送" : "日志发送失败（HTTP " + code + "）";
                    } finally {
                        conn.disconnect();
                    }
                } catch (Throwable t) {
                    // Any throwable, such as a missing file or a bad URL, becomes a failure
                    // message for the notice.
                    message = "日志发送失败：" + t.getMessage();
                }
                new Handler(Looper.getMainLooper()).post(new ErrorNotice(29, context, message));
                return;
            }
            default:
                // 29 (screen flash started) and 30 (GL renderer ready): the future completes.
                ((Completer) third).set(null);
        }
    }

    /** Writes a JPEG into Pictures/商家举证助手 through MediaStore (a scanned file below API 29). */
    static void saveToGallery(Context context, Bitmap bitmap, String name) throws Exception {
        // From API 29, MediaStore places the image by RELATIVE_PATH; older versions write into the
        // public Pictures folder and ask the media scanner to index it.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/商家举证助手");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null Uri means the insert was refused; throwing lets the caller report failure.
            if (uri == null) {
                throw new java.io.IOException("MediaStore insert failed");
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // Quality is 95; a null stream and a false return from compress both count as
                // failure.
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    throw new java.io.IOException("JPEG write failed");
                }
            }
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "商家举证助手");
        // If the folder cannot be created, FileOutputStream throws and the caller reports failure.
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new java.io.IOException("JPEG write failed");
            }
        }
        // The null callback means the scan is started but not waited for.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }
}
