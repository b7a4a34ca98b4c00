package media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.Locale;

/**
 * Publishes a finished recording or photo to the gallery: asks the media scanner to add the file
 * to MediaStore (with its MIME type by extension), so gallery apps list it. Other names of this
 * one step: CloseUtils.publishFile / deleteWithContext / removeFile / notifyMediaScan and
 * MediaScannerUtils.scanFile.
 */
public final class GalleryUtils {
    private GalleryUtils() {
    }

    public static void addToGallery(File file, Context context) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String mime = name.endsWith(".mp4") ? "video/mp4"
                : (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "image/jpeg" : null;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                mime != null ? new String[]{mime} : null, null);
    }

    public static void scanFile(File file, Context context) {
        addToGallery(file, context);
    }
}
