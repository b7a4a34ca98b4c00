package app.camera2;

import camera.Camera;
import camera.CameraState;

import util.AnalyzerCallback;

import imaging.ImageAnalyzer;

public final class CameraAdapter implements ImageAnalyzer {
    public final Camera camera;

    public CameraAdapter(Camera camera) {
        this.camera = camera;
    }

    /**
     * Always reports 0, whatever the wrapped camera's orientation.
     */
    public int getRotation() {
        return 0;
    }

    public long getTimestamp() {
        return this.camera.getTimestamp();
    }

    public CameraState getState() {
        return this.camera.getState();
    }

    /**
     * Forwards to the wrapped camera; this adapter keeps no callback itself.
     */
    public void setAnalyzerCallback(AnalyzerCallback analyzerCallback) {
        this.camera.setAnalyzerCallback(analyzerCallback);
    }
}
