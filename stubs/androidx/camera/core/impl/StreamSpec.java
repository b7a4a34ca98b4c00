// Stand-in for CameraX's androidx.camera.core.impl.StreamSpec: the stream a camera gives a use case
// (size, dynamic range, frame rate range, implementation options).
package androidx.camera.core.impl;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.DynamicRange;

import app.camera.ConfigSource;

/**
 * Two specs here are equal only when they are the same object. CameraX's StreamSpec is a value
 * type whose equals and hashCode compare its fields.
 */
public final class StreamSpec {
    /** The frame rate range meaning no particular one. */
    public static final Range FRAME_RATE_RANGE_UNSPECIFIED = new Range<>(0, 0);

    private final Size resolution;
    private final DynamicRange dynamicRange;
    private final Range expectedFrameRateRange;
    private final ConfigSource implementationOptions;

    private StreamSpec(Size resolution, DynamicRange dynamicRange, Range expectedFrameRateRange, ConfigSource implementationOptions) {
        this.resolution = resolution;
        this.dynamicRange = dynamicRange;
        this.expectedFrameRateRange = expectedFrameRateRange;
        this.implementationOptions = implementationOptions;
    }

    public static Builder builder(Size resolution) {
        return new Builder(resolution, DynamicRange.SDR, FRAME_RATE_RANGE_UNSPECIFIED, null);
    }

    public Size getResolution() {
        return resolution;
    }

    public DynamicRange getDynamicRange() {
        return dynamicRange;
    }

    public Range getExpectedFrameRateRange() {
        return expectedFrameRateRange;
    }

    /** Options for the camera implementation, or null. */
    public ConfigSource getImplementationOptions() {
        return implementationOptions;
    }

    public Builder toBuilder() {
        return new Builder(resolution, dynamicRange, expectedFrameRateRange, implementationOptions);
    }

    /**
     * Only the implementation options can change here. CameraX's builder also sets the resolution,
     * dynamic range and expected frame rate range.
     */
    public static final class Builder {
        private final Size resolution;
        private final DynamicRange dynamicRange;
        private final Range expectedFrameRateRange;
        private ConfigSource implementationOptions;

        private Builder(Size resolution, DynamicRange dynamicRange, Range expectedFrameRateRange, ConfigSource implementationOptions) {
            this.resolution = resolution;
            this.dynamicRange = dynamicRange;
            this.expectedFrameRateRange = expectedFrameRateRange;
            this.implementationOptions = implementationOptions;
        }

        public Builder setImplementationOptions(ConfigSource implementationOptions) {
            this.implementationOptions = implementationOptions;
            return this;
        }

        public StreamSpec build() {
            return new StreamSpec(resolution, dynamicRange, expectedFrameRateRange, implementationOptions);
        }
    }
}
