/*
 * Bundles three unrelated roles in one class. kind records which role an instance plays, and each
 * constructor fills only that role's fields, leaving the rest null or false. Callers use only the
 * methods of the role they built, since the other roles' fields stay empty.
 */
package app.handlers;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.camera.ErrorNotice;
import app.crash.Logger;
import app.express.ExpressRepository;
import app.galneto.UsbCameraFragment;
import app.uvc.CaptureCallback;
import com.miriza.sellerhelper.R;
import media.GalleryUtils;

/**
 * One class for several small jobs, chosen by kind:
 * <ul>
 * <li>2: the USB photo callback (UsbCameraFragment.capture → UvcEngine.takePicture). A saved JPEG
 * is added to the gallery and gets its photo row in usb_cam.db; a failure is toasted.</li>
 * <li>3: androidx.core's InputContentInfoCompat before API 25 (TaggedHandler kind 2): holds the
 * content URI, description and link URI; there is no platform object and no permission.</li>
 * <li>4: the builder of camera-video's FileOutputOptions (TaggedHandler kind 17, whose
 * buildOutputOptions checks and reads the three properties).</li>
 * </ul>
 * The HandlerScheduledFuture resolver (kind 1) is app.exec.CompleterTask.
 */
public final class CompleterTask implements CaptureCallback, InputContentInfoImpl {
    public final int kind;

    // kind 2
    public final UsbCameraFragment fragment;
    public final String order;
    public final String remark;
    public final boolean isVideo;

    // kind 3
    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;

    // kind 4
    public Long fileSizeLimit;
    /**
     * Kind 4 properties are mutable and stay null until set. Null means the property was never
     * given.
     */
    public Long durationLimitMillis;
    public File file;

    /** Kind 2: order (the scanned code, or null) and remark (the recording time, or null) go into the row. */
    public CompleterTask(UsbCameraFragment fragment, String order, String remark, int kind, boolean isVideo) {
        // This constructor stores whatever kind it is given.
        this.kind = kind;
        this.fragment = fragment;
        this.order = order;
        this.remark = remark;
        this.isVideo = isVideo;
        this.contentUri = null;
        this.description = null;
        this.linkUri = null;
    }

    /** Kind 3. */
    public CompleterTask(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 3;
        this.fragment = null;
        this.order = null;
        this.remark = null;
        this.isVideo = false;
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
    }

    /** Kind 4: every property starts unset. */
    public CompleterTask(int kind) {
        this.kind = kind;
        this.fragment = null;
        this.order = null;
        this.remark = null;
        this.isVideo = false;
        this.contentUri = null;
        this.description = null;
        this.linkUri = null;
    }

    // ---- kind 2: CaptureCallback (called on the main thread) ----

    /** The engine reports a photo it could not take. */
    @Override
    public void onMessage(String msg) {
        Logger.w("CAM", "USB photo failed: " + msg);
        // No toast once the fragment is no longer added. The failure is still logged.
        if (fragment.isAdded()) {
            // 1 is Toast.LENGTH_LONG.
            fragment.showToast(1, "照片保存失败：" + msg);
        }
    }

    /**
     * Gallery first, then the row (camera "USB摄像头", tag from the tag switch as the built-in
     * photo does); a failure goes to the same notice as a failed built-in photo.
     */
    @Override
    public void onSaved(File file) {
        try {
            // requireContext throws when the fragment is detached. The catch below then routes
            // that case to the error notice as well.
            Context context = fragment.requireContext();
            // A missing file skips the gallery step, but the row is still written.
            if (file.exists()) {
                GalleryUtils.addToGallery(file, context);
            }
            android.content.SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("galneto_settings", 0);
            // With the switch on and tag_index 2, the row gets tag 2. With the switch off, it gets
            // 0 whatever is stored.
            int tagIndex = prefs.getBoolean("tag_switch_enabled", true) ? prefs.getInt("tag_index", 0) : 0;
            ExpressRepository.saveMedia(context, file.getAbsolutePath(), order, "USB摄像头", isVideo, 0, tagIndex, remark);
            // 0 is Toast.LENGTH_SHORT. The UI refresh follows the toast.
            fragment.showToast(0, context.getString(R.string.msg_photo_saved, file.getName()));
            fragment.refreshUi();
        } catch (Throwable th) {
            new ErrorNotice(13, fragment, th).run();
        }
    }

    // ---- kind 3: InputContentInfoImpl ----

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public ClipDescription getDescription() {
        return description;
    }

    @Override
    public Uri getLinkUri() {
        return linkUri;
    }

    /**
     * Before API 25 there is no platform permission to take, so this does nothing.
     */
    @Override
    public void requestPermission() {
    }

    /**
     * Returns null because no framework object is wrapped.
     */
    @Override
    public Object getRawInfo() {
        return null;
    }
}
