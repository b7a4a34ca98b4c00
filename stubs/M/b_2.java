// Stand-in for CameraX (not served): androidx.camera.core.resolutionselector.ResolutionSelector under its short name
// (constructor: aspect-ratio strategy, resolution strategy, resolution filter).
package M;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionFilter;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;

public class b_2 extends ResolutionSelector {
    public b_2(AspectRatioStrategy aspectRatioStrategy, ResolutionStrategy resolutionStrategy, ResolutionFilter resolutionFilter) {
        super(aspectRatioStrategy, resolutionStrategy, resolutionFilter);
    }
}
