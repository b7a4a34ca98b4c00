package app.files;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import kotlin.jvm.functions.Function0;

import media.GalleryUtils;

/**
 * Runs GalleryUtils.saveToGallery on the path and reports its result as a toast on the UI thread. A detached fragment
 * gets no toast. Returns T2.g_2.c.
 */
public final class FileStatusTask implements Function0<Object> {
    public final RecordsFragment fragment;
    public final String path;
    public final Context context;

    public FileStatusTask(String path, Context context, RecordsFragment fragment) {
        this.path = path;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        boolean deleted;
        File file = new File(this.path);
        Context context = this.context;
        deleted = GalleryUtils.saveToGallery(file, context);
        RecordsFragment fragment = this.fragment;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiRunnable(0, fragment, deleted));
        }
        return T2.g_2.c;
    }
}
