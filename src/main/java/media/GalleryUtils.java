/*
 * Publishes media files to the device gallery in two ways. addToGallery only asks the media
 * scanner to index a file where it already lies. saveToGallery places a copy in the app's DCIM
 * subfolder: through a MediaStore insert on API 29 and later, or a plain file copy followed by a
 * scan before that. Both take the MIME type from the file extension.
 */
package media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Publishes a finished recording or photo to the gallery. addToGallery asks the media scanner to
 * add the file to MediaStore (with its MIME type by extension), so gallery apps list it. Other
 * names of this one step: CloseUtils.publishFile / deleteWithContext / removeFile /
 * notifyMediaScan. saveToGallery, the records list's save, copies
 * the file into the gallery's own folder first.
 */
public final class GalleryUtils {
    private GalleryUtils() {
    }

    public static void addToGallery(File file, Context context) {
        // Lower-casing with Locale.ROOT makes the extension test case-insensitive and independent
        // of locale, so CLIP.MP4 maps to video/mp4. Any other extension gives a null type array,
        // leaving the scanner to infer the type.
        String name = file.getName().toLowerCase(Locale.ROOT);
        String mime = name.endsWith(".mp4") ? "video/mp4"
                : (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "image/jpeg" : null;
        // The call returns at once, and with no completion listener the caller never learns
        // whether the scan succeeded.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                mime != null ? new String[]{mime} : null, null);
    }

    /**
     * Same as addToGallery.
     */
    public static void scanFile(File file, Context context) {
        addToGallery(file, context);
    }

    /**
     * Publishes a recording or photo to the phone's gallery, in DCIM/商家举证助手. A file already in
     * that folder is only handed to the media scanner. Any other is copied there: through MediaStore
     * on API 29 and up, else as a file under a free name ("(n)name" when taken) that is then
     * scanned. A .mp4 goes in as video/mp4, anything else as image/jpeg. Returns whether the
     * gallery now has it; a missing file or any failure gives false.
     */
    public static boolean saveToGallery(File file, Context context) {
        if (!file.exists()) {
            return false;
        }
        String name = file.getName();
        // Only .mp4 counts as video; every other extension, .png included, is labelled image/jpeg
        // and goes to the Images collection.
        boolean isVideo = name.toLowerCase(Locale.US).endsWith(".mp4");
        String mime = isVideo ? "video/mp4" : "image/jpeg";
        // This one folder is used both for the already-in-gallery check and as the target of the
        // pre-29 copy.
        File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "商家举证助手");
        try {
            File parent = file.getParentFile();
            // Canonical paths resolve symlinks and relative segments, so a file already in the
            // gallery folder is scanned in place instead of being copied onto itself.
            if (parent != null && parent.getCanonicalPath().equals(galleryDir.getCanonicalPath())) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                return true;
            }
            // RELATIVE_PATH and IS_PENDING exist from API 29, so newer devices go through
            // MediaStore instead of writing to the public path.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/商家举证助手");
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are copied;
                // it is cleared at the end.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = isVideo
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // A null Uri means the provider refused the insert, and nothing has been written
                // yet.
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    return false;
                }
                // Both streams close in try-with-resources before the pending flag is cleared, so
                // the entry is complete by the time it becomes visible.
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        throw new IOException("no output stream for " + uri);
                    }
                    copy(in, out);
                } catch (Throwable t) {
                    // A half-written entry is removed so the gallery shows no broken item.
                    resolver.delete(uri, null, null);
                    return false;
                }
                // Clearing IS_PENDING publishes the entry; MediaStore already indexes it, so no
                // scanner call follows.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return true;
            }
            // A false from mkdirs counts as failure only when the folder still does not exist.
            if (!galleryDir.exists() && !galleryDir.mkdirs()) {
                return false;
            }
            File target = new File(galleryDir, name);
            // Probes for a free name by putting a counter in front: if clip.mp4 exists it tries
            // (1)clip.mp4, then (2)clip.mp4, and so on.
            int counter = 1;
            while (target.exists()) {
                target = new File(galleryDir, "(" + counter + ")" + name);
                counter++;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            } catch (Throwable t) {
                // The partial copy is deleted, so no truncated file is left behind or scanned.
                target.delete();
                return false;
            }
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1, and leaves closing both streams to the
        // caller.
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
