/*
 * Builds one static ImageAnalysisConfig at class load, and ImageAnalysisUseCase uses it for
 * default configs and as the fallback default resolution. The options are written straight into
 * the builder's mutable bundle and then wrapped through CameraConfigs.from.
 */
package app.imageanalysis;

import app.camera.CameraConfigs;

import android.util.Size;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageInputConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;

public final class DefaultConfig {
    /**
     * Shared by every use case instance; it is assigned once in the static block and never
     * reassigned.
     */
    public static final ImageAnalysisConfig defaultConfig;

    static {
        // Defaults: 640x480 default resolution, surface occupancy priority 1, aspect ratio 0 (4:3),
        // and a selector preferring 4:3 and 640x480.
        Size targetResolution = new Size(640, 480);
        DynamicRange dynamicRange = DynamicRange.SDR;
        AspectRatioStrategy aspectRatioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        // Chooses the size closest to 640x480 at or above it, and falls back to the closest
        // smaller size if none is available.
        ResolutionStrategy resolutionStrategy = new ResolutionStrategy(targetResolution, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
        ResolutionSelector resolutionSelector = new ResolutionSelector.Builder().setAspectRatioStrategy(aspectRatioStrategy).setResolutionStrategy(resolutionStrategy).build();
        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        // The options go into the builder's bundle directly, so no build() validation runs on
        // them.
        MutableOptionsBundle optionsMutable = builder.getMutableConfig();
        optionsMutable.insertOption(ImageOutputConfig.OPTION_DEFAULT_RESOLUTION, targetResolution);
        // Priority 1 is the surface occupancy priority used when competing use cases share a
        // camera.
        optionsMutable.insertOption(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, 1);
        optionsMutable.insertOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, 0);
        optionsMutable.insertOption(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, resolutionSelector);
        if (!dynamicRange.equals(DynamicRange.SDR)) throw new UnsupportedOperationException("ImageAnalysis currently only supports SDR");
        // The input dynamic range is stored after the SDR check above.
        optionsMutable.insertOption(ImageInputConfig.OPTION_INPUT_DYNAMIC_RANGE, dynamicRange);
        defaultConfig = new ImageAnalysisConfig(CameraConfigs.from(optionsMutable));
    }
}
