// Stand-in for CameraX (not served): androidx.camera.core.Preview. A PreviewView's provider gets the test pattern
// drawn into it; any other provider gets one SurfaceRequest.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.impl.PreviewFrameSink;
import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.camera.core.impl.TestPatternFrame;
import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public class Preview extends StandInUseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private Executor surfaceProviderExecutor;
    private SurfaceRequest pendingRequest;
    /** Every third frame is shown, so a PreviewView updates at FPS / 3. */
    private final TestPatternCamera.FrameListener viewFeed = new TestPatternCamera.FrameListener() {
        private int count;

        @Override
        public int frameWidth() {
            Size s = getResolution();
            return Math.max(2, s.getWidth() / 4);
        }

        @Override
        public int frameHeight() {
            Size s = getResolution();
            return Math.max(2, s.getHeight() / 4);
        }

        @Override
        public void onFrame(TestPatternFrame frame) {
            SurfaceProvider p = surfaceProvider;
            if (p instanceof PreviewFrameSink && (count++ % 3) == 0) {
                ((PreviewFrameSink) p).showFrame(frame);
            }
        }
    };

    protected Preview(ResolutionSelector resolutionSelector, int targetRotation) {
        super(resolutionSelector, targetRotation);
    }

    @Override
    protected Size defaultResolution() {
        return new Size(1920, 1080);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        setSurfaceProvider(new Handler(Looper.getMainLooper())::post, surfaceProvider);
    }

    public synchronized void setSurfaceProvider(Executor executor, SurfaceProvider surfaceProvider) {
        this.surfaceProviderExecutor = executor;
        this.surfaceProvider = surfaceProvider;
        this.pendingRequest = null;
        if (active) {
            requestSurface();
        }
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    private synchronized void requestSurface() {
        SurfaceProvider p = surfaceProvider;
        // A PreviewFrameSink provider never gets a SurfaceRequest in this stub and is fed
        // test-pattern frames instead; CameraX sends a SurfaceRequest to every provider,
        // PreviewView's included.
        if (p == null || pendingRequest != null || p instanceof PreviewFrameSink) {
            return;
        }
        SurfaceRequest request = new SurfaceRequest(getResolution(), boundCamera);
        pendingRequest = request;
        surfaceProviderExecutor.execute(() -> p.onSurfaceRequested(request));
    }

    @Override
    public void onActive(boolean nowActive) {
        boolean was = active;
        super.onActive(nowActive);
        TestPatternCamera d = device;
        if (d == null || was == nowActive) {
            return;
        }
        if (nowActive) {
            d.addListener(viewFeed);
            requestSurface();
        } else {
            d.removeListener(viewFeed);
        }
    }

    @Override
    public void onUnbind() {
        TestPatternCamera d = device;
        if (d != null) {
            d.removeListener(viewFeed);
        }
        super.onUnbind();
        synchronized (this) {
            pendingRequest = null;
        }
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;
        private int targetRotation;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        /** The preview, as the class the tree holds it under (app.imageanalysis.c0_2). */
        public Preview build() {
            // This returns the app's own Preview subclass; CameraX's Builder returns a plain
            // Preview.
            return new app.imageanalysis.c0_2(resolutionSelector, targetRotation);
        }
    }
}
