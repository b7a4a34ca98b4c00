// Stand-in for CameraX's androidx.camera.core.impl.ImageOutputConfig: the output size options of a
// use case config (the ones ImageAnalysis' defaults set).
package androidx.camera.core.impl;

import app.camera.KeyHolder;
import app.camera.OrderSelection;

public interface ImageOutputConfig extends KeyHolder {
    OrderSelection OPTION_TARGET_ASPECT_RATIO = new OrderSelection("camerax.core.imageOutput.targetAspectRatio");
    OrderSelection OPTION_DEFAULT_RESOLUTION = new OrderSelection("camerax.core.imageOutput.defaultResolution");
    OrderSelection OPTION_RESOLUTION_SELECTOR = new OrderSelection("camerax.core.imageOutput.resolutionSelector");
}
