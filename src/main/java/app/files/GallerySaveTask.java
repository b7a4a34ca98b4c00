/*
 * A Kotlin Function0 that saves one file to the gallery on whatever thread invokes it, then hands
 * the result to a UiRunnable on the activity's UI thread.
 */
package app.files;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import kotlin.jvm.functions.Function0;

import media.GalleryUtils;

/**
 * Saves the file at path to the gallery (GalleryUtils.saveToGallery) and reports the result as a
 * toast on the UI thread. A detached fragment gets no toast. Returns T2.g_2.c.
 */
public final class GallerySaveTask implements Function0<Object> {
    public final RecordsFragment fragment;
    public final String path;
    public final Context context;

    public GallerySaveTask(String path, Context context, RecordsFragment fragment) {
        this.path = path;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        boolean saved;
        File file = new File(this.path);
        Context context = this.context;
        saved = GalleryUtils.saveToGallery(file, context);
        RecordsFragment fragment = this.fragment;
        // getActivity is null once the fragment is detached, so the toast is skipped then. The
        // save itself has already happened by this point.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiRunnable(0, fragment, saved));
        }
        return T2.g_2.c;
    }
}
