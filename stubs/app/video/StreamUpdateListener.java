// Stand-in for CameraX's androidx.camera.video.VideoCapture anonymous CameraCaptureCallback (the
// surface-update listener): completes the update once a result tagged with the completer arrives.
package app.video;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.SessionConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import app.completer.Completer;

public class StreamUpdateListener extends CameraCaptureCallback {
    private static final String SURFACE_UPDATE_KEY = "androidx.camera.video.VideoCapture.streamUpdate";

    private final AtomicBoolean surfaceUpdateComplete;
    private final Completer completer;
    private final SessionConfig.Builder sessionConfigBuilder;

    public StreamUpdateListener(AtomicBoolean surfaceUpdateComplete, Completer completer, SessionConfig.Builder sessionConfigBuilder) {
        this.surfaceUpdateComplete = surfaceUpdateComplete;
        this.completer = completer;
        this.sessionConfigBuilder = sessionConfigBuilder;
    }

    /** The first result carrying the completer's hash under the update tag completes it, once. */
    @Override
    public void onCaptureCompleted(int captureConfigId, CameraCaptureResult cameraCaptureResult) {
        if (surfaceUpdateComplete.get()) {
            return;
        }
        Object tag = cameraCaptureResult.getTagBundle().getTag(SURFACE_UPDATE_KEY);
        if (tag != null && (int) tag == completer.hashCode() && completer.set(null)) {
            // Stays registered after completing, because sessionConfigBuilder is never read;
            // VideoCapture's callback removes itself from the builder at this point.
            surfaceUpdateComplete.set(true);
        }
    }
}
