// Stand-in for CameraX (not served): androidx.camera.core.resolutionselector.AspectRatioStrategy under its short
// name (b = RATIO_4_3_FALLBACK_AUTO_STRATEGY, c = RATIO_16_9_FALLBACK_AUTO_STRATEGY, in the source's order; unsure).
package M;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;

public class a_2 extends AspectRatioStrategy {
    public static final a_2 b = new a_2(RATIO_4_3, FALLBACK_RULE_AUTO);
    public static final a_2 c = new a_2(RATIO_16_9, FALLBACK_RULE_AUTO);

    public a_2(int preferredAspectRatio, int fallbackRule) {
        super(preferredAspectRatio, fallbackRule);
    }
}
