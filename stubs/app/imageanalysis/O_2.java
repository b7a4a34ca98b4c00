// Stand-in for CameraX (not served): androidx.camera.core.ImageCapture under its short name.
package app.imageanalysis;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public class O_2 extends CameraUseCases {
    public O_2(ResolutionSelector resolutionSelector, int targetRotation, int captureMode) {
        super(resolutionSelector, targetRotation, captureMode);
    }
}
