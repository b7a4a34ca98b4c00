// Stand-in for CameraX's androidx.camera.core.impl.UseCaseConfigFactory: the camera's config for a
// kind of use case, which the use case's defaults are merged into.
package androidx.camera.core.impl;

import app.camera.ConfigSource;

public interface UseCaseConfigFactory {
    enum CaptureType {
        IMAGE_CAPTURE,
        PREVIEW,
        IMAGE_ANALYSIS,
        VIDEO_CAPTURE,
        STREAM_SHARING,
        METERING_REPEATING
    }

    /** The config for captureType in captureMode, or null when the camera has none. */
    ConfigSource getConfig(CaptureType captureType, int captureMode);
}
