// Stand-in for CameraX's androidx.camera.core.processing.util.GLUtils: only its InputFormat enum.
package androidx.camera.core.processing.util;

public final class GLUtils {
    private GLUtils() {
    }

    /** How the camera texture is sampled. */
    public enum InputFormat {
        UNKNOWN,
        DEFAULT,
        YUV
    }
}
