// Stand-in for CameraX (not served): androidx.camera.core.resolutionselector.ResolutionStrategy.
package androidx.camera.core.resolutionselector;

import android.util.Size;

/**
 * Only rules 0 and 1 exist here; CameraX also defines CLOSEST_HIGHER, CLOSEST_LOWER_THEN_HIGHER
 * and CLOSEST_LOWER.
 */
public class ResolutionStrategy {
    public static final int FALLBACK_RULE_NONE = 0;
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;
    public static final ResolutionStrategy HIGHEST_AVAILABLE_STRATEGY = new ResolutionStrategy(null, FALLBACK_RULE_NONE);

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }

    public Size getBoundSize() {
        return boundSize;
    }

    public int getFallbackRule() {
        return fallbackRule;
    }
}
