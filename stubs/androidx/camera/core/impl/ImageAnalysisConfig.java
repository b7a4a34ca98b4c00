// Stand-in for CameraX's androidx.camera.core.impl.ImageAnalysisConfig: the options of an
// ImageAnalysis use case, read from the bundle it holds.
package androidx.camera.core.impl;

import android.graphics.ImageFormat;

import java.util.Set;

import app.camera.ConfigSource;
import app.camera.OrderSelection;
import app.camera.Transformation;

public final class ImageAnalysisConfig implements UseCaseConfig, ImageOutputConfig, ThreadConfig {
    public static final OrderSelection OPTION_BACKPRESSURE_STRATEGY = new OrderSelection("camerax.core.imageAnalysis.backpressureStrategy");
    public static final OrderSelection OPTION_IMAGE_QUEUE_DEPTH = new OrderSelection("camerax.core.imageAnalysis.imageQueueDepth");
    public static final OrderSelection OPTION_IMAGE_READER_PROXY_PROVIDER = new OrderSelection("camerax.core.imageAnalysis.imageReaderProxyProvider");
    public static final OrderSelection OPTION_OUTPUT_IMAGE_FORMAT = new OrderSelection("camerax.core.imageAnalysis.outputImageFormat");
    public static final OrderSelection OPTION_ONE_PIXEL_SHIFT_ENABLED = new OrderSelection("camerax.core.imageAnalysis.onePixelShiftEnabled");
    public static final OrderSelection OPTION_OUTPUT_IMAGE_ROTATION_ENABLED = new OrderSelection("camerax.core.imageAnalysis.outputImageRotationEnabled");

    private final ConfigSource config;

    public ImageAnalysisConfig(ConfigSource config) {
        this.config = config;
    }

    public ConfigSource getConfig() {
        return config;
    }

    /** ReadableConfig.getConfig under the name app.camera.KeyHolder gives it. */
    @Override
    public ConfigSource getViewModelStore() {
        return config;
    }

    /** ImageAnalysis always reads YUV_420_888 from the camera. */
    @Override
    public int getInputFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public Set collectFlow(OrderSelection option) {
        return config.collectFlow(option);
    }

    @Override
    public boolean collectState(OrderSelection option) {
        return config.collectState(option);
    }

    @Override
    public Object collectLatest(OrderSelection option) {
        return config.collectLatest(option);
    }

    @Override
    public Object retrieveValue(OrderSelection option, Object valueIfMissing) {
        return config.retrieveValue(option, valueIfMissing);
    }

    @Override
    public Object collectWithTransform(OrderSelection option, Transformation priority) {
        return config.collectWithTransform(option, priority);
    }

    @Override
    public Transformation mapFlow(OrderSelection option) {
        return config.mapFlow(option);
    }

    @Override
    public Set getSubscribers() {
        return config.getSubscribers();
    }

    @Override
    public void onCameraTask(Object matcher) {
        config.onCameraTask(matcher);
    }
}
