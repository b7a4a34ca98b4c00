package app.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * androidx.core's FileProvider with its getUriForFile under the shrunk name the tree calls:
 * d(context, file, authority).
 */
public class FileProvider extends androidx.core.content.FileProvider {
    public static Uri d(Context context, File file, String authority) {
        return getUriForFile(context, authority, file);
    }
}
