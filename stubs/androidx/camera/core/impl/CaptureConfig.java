// Stand-in for CameraX's androidx.camera.core.impl.CaptureConfig: the options a capture request is
// made with.
package androidx.camera.core.impl;

import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraConfigs;
import app.camera.ConfigSource;
import app.camera.OrderSelection;

public final class CaptureConfig {
    public static final OrderSelection OPTION_ROTATION = new OrderSelection("camerax.core.captureConfig.rotation");
    public static final OrderSelection OPTION_JPEG_QUALITY = new OrderSelection("camerax.core.captureConfig.jpegQuality");
    public static final OrderSelection OPTION_RESOLVED_FRAME_RATE = new OrderSelection("camerax.core.captureConfig.resolvedFrameRate");

    private final ConfigSource implementationOptions;

    CaptureConfig(ConfigSource implementationOptions) {
        this.implementationOptions = implementationOptions;
    }

    public ConfigSource getImplementationOptions() {
        return implementationOptions;
    }

    /** The frame rate range the session is expected to run at, or null for any. */
    public Range getExpectedFrameRateRange() {
        return (Range) implementationOptions.retrieveValue(OPTION_RESOLVED_FRAME_RATE, null);
    }

    public static final class Builder {
        private final MutableOptionsBundle implementationOptions = MutableOptionsBundle.create();
        private final List<CameraCaptureCallback> cameraCaptureCallbacks = new ArrayList<>();
        private final Map<String, Object> tags = new HashMap<>();

        public void addCameraCaptureCallback(CameraCaptureCallback cameraCaptureCallback) {
            if (!cameraCaptureCallbacks.contains(cameraCaptureCallback)) {
                cameraCaptureCallbacks.add(cameraCaptureCallback);
            }
        }

        public void addTag(String key, Object tag) {
            tags.put(key, tag);
        }

        public void addImplementationOptions(ConfigSource config) {
            for (Object option : config.getSubscribers()) {
                implementationOptions.insertOption((OrderSelection) option, config.collectLatest((OrderSelection) option));
            }
        }

        public void addImplementationOption(OrderSelection option, Object value) {
            implementationOptions.insertOption(option, value);
        }

        public void setExpectedFrameRateRange(Range expectedFrameRateRange) {
            addImplementationOption(OPTION_RESOLVED_FRAME_RATE, expectedFrameRateRange);
        }

        /**
         * The built config keeps only the implementation options, so callbacks and tags added to
         * this builder are dropped; CameraX's CaptureConfig carries them
         * (getCameraCaptureCallbacks, getTagBundle).
         */
        public CaptureConfig build() {
            return new CaptureConfig(CameraConfigs.from(implementationOptions));
        }
    }
}
