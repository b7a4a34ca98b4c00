// Stand-in for CameraX (not served): androidx.camera.video.VideoCapture, the use case that feeds its output
// (a Recorder) with the bound camera's frames.
package androidx.camera.video;

import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.TestPatternCamera;

public class VideoCapture<T extends VideoOutput> extends StandInUseCase {
    private final T output;

    protected VideoCapture(T output, int targetRotation) {
        super(null, targetRotation);
        if (output == null) {
            throw new NullPointerException("VideoOutput can't be null");
        }
        this.output = output;
    }

    /** The use case, as the class the tree holds it under (O.L_2). */
    @SuppressWarnings("unchecked")
    public static <T extends VideoOutput> VideoCapture<T> withOutput(T videoOutput) {
        return (VideoCapture<T>) (VideoCapture<?>) new O.L_2(videoOutput, 0);
    }

    public T getOutput() {
        return output;
    }

    @Override
    protected Size defaultResolution() {
        // CameraX resolves the resolution against the camera's supported sizes. This stub takes
        // the Recorder's selected quality's typical size, or a fixed 1280x720 for any other
        // output.
        return output instanceof Recorder ? ((Recorder) output).getStreamSize() : new Size(1280, 720);
    }

    /** The camera device while bound and running, else null. */
    TestPatternCamera device() {
        return active ? device : null;
    }

    @Override
    public void onBind(Camera camera, TestPatternCamera device) {
        super.onBind(camera, device);
        output.onSourceChanged(this, true);
    }

    @Override
    public void onActive(boolean nowActive) {
        boolean was = active;
        super.onActive(nowActive);
        if (was != nowActive && device != null) {
            // A stopped lifecycle ends a recording in progress, as CameraX does (source inactive).
            output.onSourceChanged(this, nowActive);
        }
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        output.onSourceChanged(this, false);
    }

    public static final class Builder<T extends VideoOutput> {
        private final T output;
        private int targetRotation;

        public Builder(T output) {
            this.output = output;
        }

        public Builder<T> setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        @SuppressWarnings("unchecked")
        public VideoCapture<T> build() {
            return (VideoCapture<T>) (VideoCapture<?>) new O.L_2(output, targetRotation);
        }
    }
}
