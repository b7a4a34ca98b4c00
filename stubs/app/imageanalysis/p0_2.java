// Stand-in for CameraX (not served): androidx.camera.core.UseCase under its short name.
package app.imageanalysis;

import android.util.Size;

import androidx.camera.core.UseCase;

public interface p0_2 extends UseCase {
    /** getAttachedSurfaceResolution() */
    default Size b() {
        return getAttachedSurfaceResolution();
    }
}
