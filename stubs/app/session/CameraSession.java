// Stand-in for an unidentified CameraX session that CameraCallbackTask (kind 9) releases: its
// release future completes once the release is done.
package app.session;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraSession {
    void release();

    ListenableFuture getReleaseFuture();
}
