/*
 * Cleanup callback that runs when a surface request result arrives. It detaches the frame listener
 * from the texture, releases the texture and then its surface, and decrements the session's
 * pending-frame count. It then asks the session to release itself if idle. The session, texture
 * and surface are fixed at construction and are used once per result.
 */
package app.camera3;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.core.util.Consumer;

public final class SurfaceReleaseListener implements Consumer<SurfaceRequest.Result> {
    public final DualSurfaceProcessor session;
    public final SurfaceTexture texture;
    public final Surface surface;

    public SurfaceReleaseListener(DualSurfaceProcessor cameraSession, SurfaceTexture surfaceTexture, Surface surface) {
        this.session = cameraSession;
        this.texture = surfaceTexture;
        this.surface = surface;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(SurfaceRequest.Result frameResult) {
        DualSurfaceProcessor cameraSession = this.session;
        // getClass() throws NullPointerException here if no session was supplied, before any
        // resource is released.
        cameraSession.getClass();
        SurfaceTexture texture = this.texture;
        // Detaching first stops frame callbacks from reaching a texture that is about to be
        // released.
        texture.setOnFrameAvailableListener(null);
        texture.release();
        Surface surface = this.surface;
        surface.release();
        cameraSession.pendingFrames--;
        cameraSession.releaseIfIdle();
    }
}
