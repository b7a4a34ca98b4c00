// Stand-in for CameraX (not served): androidx.camera.core.resolutionselector.ResolutionStrategy under its short name
// (constructor: bound size, closest higher then lower).
package M;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionStrategy;

public class c_2 extends ResolutionStrategy {
    public c_2(Size boundSize) {
        super(boundSize, FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
    }
}
