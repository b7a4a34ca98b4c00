// Stand-in for CameraX (not served): androidx.camera.core.SurfaceRequest (a Surface given to it is accepted and never drawn on).
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public class SurfaceRequest {
    private final Size resolution;
    private final Camera camera;
    private volatile boolean done;

    public SurfaceRequest(Size resolution, Camera camera) {
        this.resolution = resolution;
        this.camera = camera;
    }

    public Size getResolution() {
        return resolution;
    }

    public Camera getCamera() {
        return camera;
    }

    /** The stand-in camera streams SDR only. */
    public DynamicRange getDynamicRange() {
        return DynamicRange.SDR;
    }

    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        // A call after willNotProvideSurface also reports RESULT_SURFACE_ALREADY_PROVIDED here,
        // and success is reported at once; CameraX reports RESULT_WILL_NOT_PROVIDE_SURFACE in that
        // case and reports success only once the camera is done with the surface.
        int code = done ? Result.RESULT_SURFACE_ALREADY_PROVIDED : Result.RESULT_SURFACE_USED_SUCCESSFULLY;
        done = true;
        if (resultListener != null) {
            Result result = new Result(code, surface);
            executor.execute(() -> resultListener.accept(result));
        }
    }

    public boolean willNotProvideSurface() {
        boolean was = done;
        done = true;
        return !was;
    }

    /** How the camera output is transformed; only whether a camera transform applies is read here. */
    public abstract static class TransformationInfo {
        public abstract boolean hasCameraTransform();
    }

    public interface TransformationInfoListener {
        void onTransformationInfoUpdate(TransformationInfo transformationInfo);
    }

    public static final class Result {
        public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
        public static final int RESULT_REQUEST_CANCELLED = 1;
        public static final int RESULT_INVALID_SURFACE = 2;
        public static final int RESULT_SURFACE_ALREADY_PROVIDED = 3;
        public static final int RESULT_WILL_NOT_PROVIDE_SURFACE = 4;

        private final int resultCode;
        private final Surface surface;

        Result(int resultCode, Surface surface) {
            this.resultCode = resultCode;
            this.surface = surface;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Surface getSurface() {
            return surface;
        }
    }
}
