package app.files;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Saves the file at path to the gallery (y.d_2.p) and reports the result as a toast on the UI
 * thread. A detached fragment gets no toast. Returns T2.g_2.c.
 */
public final class GallerySaveTask implements f3.a_2 {
    public final RecordsFragment fragment;
    public final String path;
    public final Context context;

    public GallerySaveTask(String path, Context context, RecordsFragment fragment) {
        this.path = path;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final Object a() {
        boolean saved;
        File file = new File(this.path);
        Context context = this.context;
        saved = y.d_2.p(file, context);
        RecordsFragment fragment = this.fragment;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiRunnable(0, fragment, saved));
        }
        return T2.g_2.c;
    }
}
