// Stand-in for CameraX (not served): androidx.camera.core.Preview under its short name.
package app.imageanalysis;

import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;

public class c0_2 extends Preview {
    public c0_2(ResolutionSelector resolutionSelector, int targetRotation) {
        super(resolutionSelector, targetRotation);
    }

    /** setSurfaceProvider(provider) */
    public void D(Preview.SurfaceProvider provider) {
        setSurfaceProvider(provider);
    }
}
