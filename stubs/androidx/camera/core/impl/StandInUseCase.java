// Stand-in for CameraX (not served): what every stand-in use case shares (binding, size, rotation, activity).
package androidx.camera.core.impl;

import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;

import app.imageanalysis.SizeSupplier;

/** Base of the stand-in's Preview, ImageCapture, ImageAnalysis and VideoCapture. */
public abstract class StandInUseCase implements SizeSupplier {
    protected volatile Camera boundCamera;
    protected volatile TestPatternCamera device;
    protected volatile boolean active;
    protected volatile int targetRotation;
    protected ResolutionSelector resolutionSelector;

    protected StandInUseCase(ResolutionSelector resolutionSelector, int targetRotation) {
        this.resolutionSelector = resolutionSelector;
        this.targetRotation = targetRotation;
    }

    /** The size asked for when no resolution selector names one. */
    protected abstract Size defaultResolution();

    /** The stream size: the selector's bound size, else the default. */
    public Size getResolution() {
        if (resolutionSelector != null) {
            ResolutionStrategy strategy = resolutionSelector.getResolutionStrategy();
            if (strategy != null && strategy.getBoundSize() != null) {
                return strategy.getBoundSize();
            }
        }
        return defaultResolution();
    }

    @Override
    public Size getAttachedSurfaceResolution() {
        return device != null ? getResolution() : null;
    }

    @Override
    public Camera getCamera() {
        return boundCamera;
    }

    @Override
    public int getRelativeRotation(Camera camera, boolean isMirroringRequired) {
        if (camera == null) {
            return 0;
        }
        return camera.getCameraInfo().getSensorRotationDegrees(targetRotation);
    }

    /** Relative rotation against the bound camera, 0 when unbound. */
    public int relativeRotation() {
        return getRelativeRotation(boundCamera, false);
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        this.targetRotation = rotation;
    }

    public boolean isBound() {
        return device != null;
    }

    @Override
    public void onBind(Camera camera, TestPatternCamera device) {
        this.boundCamera = camera;
        this.device = device;
    }

    @Override
    public void onActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onUnbind() {
        onActive(false);
        this.device = null;
        this.boundCamera = null;
    }

    /** Surface.ROTATION_* to degrees. */
    public static int surfaceRotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
