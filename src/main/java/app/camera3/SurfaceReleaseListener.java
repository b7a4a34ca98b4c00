package app.camera3;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.callback.ResultCallback;
import app.imageanalysis.FrameResult;

/**
 * Once a frame result arrives, frees the texture and surface and counts one pending frame as done.
 */
public final class SurfaceReleaseListener implements ResultCallback {
    public final CameraSession session;
    public final SurfaceTexture texture;
    public final Surface surface;

    public SurfaceReleaseListener(CameraSession cameraSession, SurfaceTexture surfaceTexture, Surface surface) {
        this.session = cameraSession;
        this.texture = surfaceTexture;
        this.surface = surface;
    }

    @Override // app.callback.ResultCallback
    public final void onResult(Object obj) {
        FrameResult frameResult = (FrameResult) obj;
        CameraSession cameraSession = this.session;
        cameraSession.getClass();
        SurfaceTexture texture = this.texture;
        // The listener is cleared before release, so no frame callback reaches a released texture.
        texture.setOnFrameAvailableListener(null);
        texture.release();
        Surface surface = this.surface;
        surface.release();
        // The count drops before releaseIfIdle runs, so that call already sees this frame as
        // finished.
        cameraSession.pendingFrames--;
        cameraSession.releaseIfIdle();
    }
}
