/*
 * Static forwarders that hold no state. Several close methods all make the same kotlin.io
 * closeFinally call. The attribute readers resolve values against the given Context's theme and
 * fall back to the passed default. Each of the four File methods hands the file and Context on to
 * media.GalleryUtils.addToGallery.
 */
package app.imageanalysis;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.io.File;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import kotlin.io.CloseableKt;

import media.GalleryUtils;

/**
 * Library helpers the tree reaches under this name: kotlin.io's closeFinally (close, adding a
 * failure from close to cause as suppressed), Material's attribute readers and
 * AppCompatResources.getDrawable.
 */
public final class CloseUtils {
    /**
     * Only static members, so no instance is ever made.
     */
    private CloseUtils() {}

    /**
     * kotlin.io's closeFinally skips a null closeable. With a null cause, close runs and its
     * exception propagates. With a non-null cause, a failure in close is added to cause as
     * suppressed instead of being thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Identical to closeFinally, as are closeStream, closeSuppressed and closeWithSuppressed.
     */
    public static void closeAndSuppress(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static void closeStream(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static void closeWithSuppressed(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** MaterialAttributes.resolveBoolean */
    public static boolean getBooleanAttr(Context context, int attr, boolean defaultValue) {
        // Returns defaultValue when the context's theme does not define attr.
        return MaterialAttributes.resolveBoolean(context, attr, defaultValue);
    }

    /** MaterialColors.getColor(context, attr, default) */
    public static int getIntAttr(Context context, int attr, int defaultValue) {
        // attr is resolved as a color, so the result is a color int, or defaultValue when the
        // theme lacks attr.
        return MaterialColors.getColor(context, attr, defaultValue);
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        // AppCompatResources also inflates vector and compat drawables on platform versions that
        // lack native support.
        return AppCompatResources.getDrawable(context, resId);
    }

    /** Gallery publish of a saved file (media.GalleryUtils.addToGallery), under each name it is called by. */
    public static void publishFile(File file, Context context) {
        // Same gallery call as the three methods below.
        GalleryUtils.addToGallery(file, context);
    }

    public static void deleteWithContext(File file, Context context) {
        GalleryUtils.addToGallery(file, context);
    }

    public static void removeFile(File file, Context context) {
        GalleryUtils.addToGallery(file, context);
    }

    public static void notifyMediaScan(File file, Context context) {
        GalleryUtils.addToGallery(file, context);
    }
}
