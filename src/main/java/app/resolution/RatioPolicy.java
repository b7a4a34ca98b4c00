package app.resolution;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;

/** CameraX's AspectRatioStrategy under the name UsbCameraFragment.createImageAnalysis uses. */
public final class RatioPolicy {
    /** ResolutionSelector's default: 4:3, falling back automatically. */
    public static final AspectRatioStrategy DEFAULT = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;

    private RatioPolicy() {
    }
}
