package app.imageanalysis;

import app.camera.AnalysisConfig;
import app.camera.AnalysisOptions;
import app.camera.CameraConfigs;
import app.camera.DynamicRangeOptions;
import app.camera.MutableOptions;
import app.camera.OptionsConfig;
import app.config.ConfigBuilder;
import app.pair.DefaultListener;
import app.pair.ExecutorListener;
import app.pair.ListenerPair;
import app.threading.ExecutorHolder;

import android.util.Size;

public final class DefaultConfig {
    public static final AnalysisConfig defaultConfig;

    static {
        // Defaults: 640x480 target, queue depth 1, BACKPRESSURE 0, and the shared default listener
        // running on the holder's executor.
        Size targetResolution = new Size(640, 480);
        DynamicRange dynamicRange = DynamicRange.SDR;
        DefaultListener listener = DefaultListener.INSTANCE;
        ExecutorListener executor = new ExecutorListener(ExecutorHolder.EXECUTOR);
        ListenerPair listenerPair = new ListenerPair(listener, executor, null);
        ConfigBuilder builder = new ConfigBuilder(5);
        MutableOptions optionsMutable = builder.options;
        optionsMutable.putOption(AnalysisOptions.TARGET_RESOLUTION, targetResolution);
        optionsMutable.putOption(OptionsConfig.QUEUE_DEPTH, 1);
        optionsMutable.putOption(AnalysisOptions.BACKPRESSURE, 0);
        optionsMutable.putOption(AnalysisOptions.ANALYZER, listenerPair);
        // Only SDR is accepted; any other range fails class initialization. With the SDR value set
        // above, this check always passes.
        if (!dynamicRange.equals(DynamicRange.SDR)) throw new UnsupportedOperationException("ImageAnalysis currently only supports SDR");
        optionsMutable.putOption(DynamicRangeOptions.DYNAMIC_RANGE, dynamicRange);
        defaultConfig = new AnalysisConfig(CameraConfigs.from(optionsMutable));
    }
}
