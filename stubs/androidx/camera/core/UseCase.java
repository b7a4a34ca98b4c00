// Stand-in for CameraX (not served): androidx.camera.core.UseCase, as callers hold it (a type passed to bindToLifecycle).
package androidx.camera.core;

import android.graphics.Rect;
import android.util.Size;

/**
 * The stand-in's use cases all extend androidx.camera.core.impl.StandInUseCase; this is an interface
 * here so the names the tree uses for it (app.imageanalysis.p0_2, CameraUseCase, SizeSupplier) can sit
 * between it and the concrete use cases.
 */
public interface UseCase {
    /** The size of the stream once bound, else null. */
    default Size getAttachedSurfaceResolution() {
        return null;
    }

    /** The crop rect set by a view port, else null. */
    default Rect getViewPortCropRect() {
        return null;
    }

    /** The camera it is bound to, else null. */
    default Camera getCamera() {
        return null;
    }

    /** Degrees to rotate the output clockwise to look upright at the target rotation. */
    default int getRelativeRotation(Camera camera, boolean isMirroringRequired) {
        return 0;
    }

    /** Stand-in hook: bound to a camera by ProcessCameraProvider. */
    default void onBind(Camera camera, androidx.camera.core.impl.TestPatternCamera device) {
    }

    /** Stand-in hook: the lifecycle it is bound to started (true) or stopped (false). */
    default void onActive(boolean active) {
    }

    /** Stand-in hook: unbound. */
    default void onUnbind() {
    }
}
