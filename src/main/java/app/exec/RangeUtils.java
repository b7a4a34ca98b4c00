package app.exec;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

/**
 * One shrunk name over several things. Library helpers: kotlin.ranges coerceIn (clamp*), listOf
 * (singleton), kotlin.io copyTo (copyStream) and androidx.viewbinding.ViewBindings.findChildViewById
 * (findChildView, written out here since viewbinding is not on the class path).
 * The app's "tag switch" setting (isFeatureEnabled). And a base class: Material's
 * TextAppearanceFontCallback for ChipFontCallback, whose two callbacks do nothing here, and the
 * sealed frame type FrameResult and BitmapResult extend.
 */
public class RangeUtils {
    /** The shared main-thread executor (CameraUiUtils.getMainThreadExecutor creates it once). */
    public static volatile MainThreadExecutor instance;

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static long clampLong(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static <T> List<T> singleton(T element) {
        return CollectionsKt.listOf(element);
    }

    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    /** The "tag_switch_enabled" setting in galneto_settings, on unless switched off. */
    public static boolean isFeatureEnabled(Context context) {
        return context.getApplicationContext().getSharedPreferences("galneto_settings", 0)
                .getBoolean("tag_switch_enabled", true);
    }

    /** TextAppearanceFontCallback.onFontRetrieved */
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {}

    /** TextAppearanceFontCallback.onFontRetrievalFailed */
    public void onFontRetrievalFailed(int reason) {}
}
