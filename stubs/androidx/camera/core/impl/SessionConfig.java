// Stand-in for CameraX's androidx.camera.core.impl.SessionConfig: the surfaces and options a use
// case asks its camera session for, and the listener told when the session fails.
package androidx.camera.core.impl;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.DynamicRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.ConfigSource;

public final class SessionConfig {
    private final List<DeferrableSurface> surfaces;
    private final List<DynamicRange> dynamicRanges;
    private final CaptureConfig repeatingCaptureConfig;
    private final ErrorListener errorListener;

    SessionConfig(List<DeferrableSurface> surfaces, List<DynamicRange> dynamicRanges, CaptureConfig repeatingCaptureConfig, ErrorListener errorListener) {
        this.surfaces = surfaces;
        this.dynamicRanges = dynamicRanges;
        this.repeatingCaptureConfig = repeatingCaptureConfig;
        this.errorListener = errorListener;
    }

    public List<DeferrableSurface> getSurfaces() {
        return surfaces;
    }

    public List<DynamicRange> getDynamicRanges() {
        return dynamicRanges;
    }

    public CaptureConfig getRepeatingCaptureConfig() {
        return repeatingCaptureConfig;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public enum SessionError {
        SESSION_ERROR_SURFACE_NEEDS_RESET,
        SESSION_ERROR_UNKNOWN
    }

    public interface ErrorListener {
        void onError(SessionConfig sessionConfig, SessionError error);
    }

    /** An ErrorListener that stops passing errors on once closed. */
    public static final class CloseableErrorListener implements ErrorListener {
        private final AtomicBoolean isClosed = new AtomicBoolean(false);
        private final ErrorListener errorListener;

        public CloseableErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
        }

        @Override
        public void onError(SessionConfig sessionConfig, SessionError error) {
            if (!isClosed.get()) {
                errorListener.onError(sessionConfig, error);
            }
        }

        public void close() {
            isClosed.set(true);
        }
    }

    public static final class Builder {
        private final List<DeferrableSurface> surfaces = new ArrayList<>();
        private final List<DynamicRange> dynamicRanges = new ArrayList<>();
        private final CaptureConfig.Builder captureConfigBuilder = new CaptureConfig.Builder();
        private ErrorListener errorListener;

        /**
         * A builder for a use case's session at resolution. The stand-in camera needs no session
         * options from the use case config, so the builder starts empty.
         */
        public static Builder createFrom(UseCaseConfig config, Size resolution) {
            return new Builder();
        }

        /** Adds surface as an output, in dynamicRange; physicalCameraId and mirrorMode are not used here. */
        public Builder addSurface(DeferrableSurface surface, DynamicRange dynamicRange, String physicalCameraId, int mirrorMode) {
            surfaces.add(surface);
            dynamicRanges.add(dynamicRange);
            return this;
        }

        public Builder addImplementationOptions(ConfigSource config) {
            captureConfigBuilder.addImplementationOptions(config);
            return this;
        }

        public Builder setExpectedFrameRateRange(Range expectedFrameRateRange) {
            captureConfigBuilder.setExpectedFrameRateRange(expectedFrameRateRange);
            return this;
        }

        /**
         * The callback goes to a CaptureConfig builder whose build keeps no callbacks, so this
         * config never exposes it; CameraX's SessionConfig returns it from
         * getRepeatingCameraCaptureCallbacks.
         */
        public Builder addRepeatingCameraCaptureCallback(CameraCaptureCallback cameraCaptureCallback) {
            captureConfigBuilder.addCameraCaptureCallback(cameraCaptureCallback);
            return this;
        }

        public Builder addTag(String key, Object tag) {
            captureConfigBuilder.addTag(key, tag);
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(Collections.unmodifiableList(new ArrayList<>(surfaces)),
                    Collections.unmodifiableList(new ArrayList<>(dynamicRanges)),
                    captureConfigBuilder.build(), errorListener);
        }
    }
}
