/*
 * Static entry point for the candidate media folders; it passes the context straight to
 * CameraUiUtils and returns that list as it is.
 */
package media;

import android.content.Context;

import java.util.List;

import app.camera.util.CameraUiUtils;

/** The folders recordings and photos may lie in. */
public final class MediaDirs {
    private MediaDirs() {
    }

    public static List<java.io.File> getMediaDirCandidates(Context context) {
        return CameraUiUtils.getMediaDirCandidates(context);
    }
}
