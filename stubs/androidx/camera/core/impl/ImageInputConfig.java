// Stand-in for CameraX's androidx.camera.core.impl.ImageInputConfig: the input format and dynamic
// range options of a use case config.
package androidx.camera.core.impl;

import app.camera.KeyHolder;
import app.camera.OrderSelection;

public interface ImageInputConfig extends KeyHolder {
    OrderSelection OPTION_INPUT_FORMAT = new OrderSelection("camerax.core.imageInput.inputFormat");
    OrderSelection OPTION_INPUT_DYNAMIC_RANGE = new OrderSelection("camerax.core.imageInput.inputDynamicRange");

    /** The image format of the input (ImageFormat constant); fails when the config has none. */
    default int getInputFormat() {
        return (Integer) collectLatest(OPTION_INPUT_FORMAT);
    }
}
