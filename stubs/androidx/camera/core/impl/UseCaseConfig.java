// Stand-in for CameraX's androidx.camera.core.impl.UseCaseConfig: the config a use case is built
// from, and the builder that makes one.
package androidx.camera.core.impl;

import app.camera.OrderSelection;

public interface UseCaseConfig extends ImageInputConfig {
    OrderSelection OPTION_SURFACE_OCCUPANCY_PRIORITY = new OrderSelection("camerax.core.useCase.surfaceOccupancyPriority");
    OrderSelection OPTION_CAPTURE_TYPE = new OrderSelection("camerax.core.useCase.captureType");

    /** The kind of use case; fails when the config has none. */
    default UseCaseConfigFactory.CaptureType getCaptureType() {
        return (UseCaseConfigFactory.CaptureType) collectLatest(OPTION_CAPTURE_TYPE);
    }

    /**
     * Only these two getters exist here. CameraX's builder also has setters for the options above,
     * such as the surface occupancy priority.
     */
    interface Builder {
        MutableOptionsBundle getMutableConfig();

        UseCaseConfig getUseCaseConfig();
    }
}
