// Stand-in for CameraX (not served): androidx.camera.video.OutputResults.
package androidx.camera.video;

import android.net.Uri;

public class OutputResults {
    private final Uri outputUri;

    /**
     * Built directly here, unlike CameraX's abstract OutputResults.
     */
    public OutputResults(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public Uri getOutputUri() {
        return outputUri;
    }
}
