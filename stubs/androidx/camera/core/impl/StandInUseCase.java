// Stand-in for CameraX (not served): what every stand-in use case shares (binding, size, rotation, activity).
package androidx.camera.core.impl;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;

import java.util.Collections;
import java.util.List;

import app.camera.ConfigSource;
import app.camera.KeyHolder;
import app.imageanalysis.SizeSupplier;

/** Base of the stand-in's Preview, ImageCapture, ImageAnalysis and VideoCapture. */
public abstract class StandInUseCase implements SizeSupplier {
    protected volatile Camera boundCamera;
    protected volatile TestPatternCamera device;
    protected volatile boolean active;
    protected volatile int targetRotation;
    protected ResolutionSelector resolutionSelector;

    /** UseCase's config-built state, for a use case made from a config (the ImageAnalysis copy). */
    private UseCaseConfig currentConfig;
    private StreamSpec attachedStreamSpec;
    private List<SessionConfig> attachedSessionConfigs = Collections.emptyList();
    private Rect viewPortCropRect;
    private Matrix sensorToBufferTransformMatrix = new Matrix();

    protected StandInUseCase(ResolutionSelector resolutionSelector, int targetRotation) {
        this.resolutionSelector = resolutionSelector;
        this.targetRotation = targetRotation;
    }

    /** UseCase(currentConfig): the resolution selector comes from the config. */
    protected StandInUseCase(UseCaseConfig currentConfig) {
        this((ResolutionSelector) currentConfig.retrieveValue(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, null), 0);
        this.currentConfig = currentConfig;
    }

    public UseCaseConfig getCurrentConfig() {
        return currentConfig;
    }

    /** The use case's name: the config's target name, else one made from its hash. */
    public String getName() {
        String unknown = "<UnknownUseCase-" + hashCode() + ">";
        return currentConfig == null ? unknown : (String) currentConfig.retrieveValue(KeyHolder.DEFAULT_KEY, unknown);
    }

    /** The id of the bound camera; fails when none is bound. The stand-in cameras differ by lens facing. */
    protected String getCameraId() {
        Camera camera = getCamera();
        if (camera == null) {
            throw new NullPointerException("No camera attached to use case: " + this);
        }
        // The id is the lens facing turned into a string, where CameraX returns the id that the
        // camera info reports for that camera.
        return String.valueOf(camera.getCameraInfo().getLensFacing());
    }

    /** The use case has nothing to stream for now. */
    protected void notifyInactive() {
        // This only clears the flag, where CameraX also moves the use case to its inactive state
        // and tells its state observers.
        this.active = false;
    }

    /** The session configs the use case asks its camera for. */
    protected void updateSessionConfig(List<SessionConfig> sessionConfigs) {
        this.attachedSessionConfigs = sessionConfigs;
    }

    public List<SessionConfig> getSessionConfigs() {
        return attachedSessionConfigs;
    }

    public StreamSpec getAttachedStreamSpec() {
        return attachedStreamSpec;
    }

    /** The camera gives the use case its streams: the use case builds its pipeline for them. */
    public void updateSuggestedStreamSpec(StreamSpec primaryStreamSpec, StreamSpec secondaryStreamSpec) {
        this.attachedStreamSpec = onSuggestedStreamSpecUpdated(primaryStreamSpec, secondaryStreamSpec);
    }

    /** The camera changes the stream's implementation options. */
    public void updateSuggestedStreamSpecImplementationOptions(ConfigSource config) {
        this.attachedStreamSpec = onSuggestedStreamSpecImplementationOptionsUpdated(config);
    }

    protected StreamSpec onSuggestedStreamSpecUpdated(StreamSpec primaryStreamSpec, StreamSpec secondaryStreamSpec) {
        return primaryStreamSpec;
    }

    protected StreamSpec onSuggestedStreamSpecImplementationOptionsUpdated(ConfigSource config) {
        if (attachedStreamSpec == null) {
            throw new UnsupportedOperationException("Attempt to update the implementation options for a use case without attached stream specifications.");
        }
        return attachedStreamSpec.toBuilder().setImplementationOptions(config).build();
    }

    /**
     * The default config of a use case made from a config, merged into the camera's; the stand-in's
     * own use cases keep their settings in fields and have none.
     */
    public UseCaseConfig getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        return null;
    }

    /** A builder over config, for a use case made from a config; null for the stand-in's own ones. */
    public UseCaseConfig.Builder getUseCaseConfigBuilder(ConfigSource config) {
        return null;
    }

    /** The config the use case runs with on the camera, from the merged builder. */
    protected UseCaseConfig onMergeConfig(CameraInfoInternal cameraInfo, UseCaseConfig.Builder builder) {
        return builder.getUseCaseConfig();
    }

    /** Called once the use case is attached to a camera. */
    public void onStateAttached() {
    }

    public void setSensorToBufferTransformMatrix(Matrix sensorToBufferTransformMatrix) {
        this.sensorToBufferTransformMatrix = new Matrix(sensorToBufferTransformMatrix);
    }

    public Matrix getSensorToBufferTransformMatrix() {
        return sensorToBufferTransformMatrix;
    }

    public void setViewPortCropRect(Rect viewPortCropRect) {
        this.viewPortCropRect = viewPortCropRect;
    }

    @Override
    public Rect getViewPortCropRect() {
        return viewPortCropRect;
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
        // isMirroringRequired is ignored here. CameraX negates the rotation modulo 360 when
        // mirroring is asked for and the camera applies no transform of its own, so a mirrored
        // result can differ from CameraX's.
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
            // Any other value gives 0 here, where CameraX's CameraOrientationUtil throws
            // IllegalArgumentException for an unsupported rotation.
            default:
                return 0;
        }
    }
}
