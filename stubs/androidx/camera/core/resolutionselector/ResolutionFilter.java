// Stand-in for CameraX (not served): androidx.camera.core.resolutionselector.ResolutionFilter.
package androidx.camera.core.resolutionselector;

import android.util.Size;

import java.util.List;

public interface ResolutionFilter {
    List<Size> filter(List<Size> supportedSizes, int rotationDegrees);
}
