package app.imageanalysis;

import app.camera.CameraConfigs;
import app.camera.ConfigSource;
import app.camera.util.CameraUiUtils;
import app.exec.SerialHandlerExecutor;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisAbstractAnalyzer;
import androidx.camera.core.ImageAnalysisBlockingAnalyzer;
import androidx.camera.core.ImageAnalysisNonBlockingAnalyzer;
import androidx.camera.core.ImageReaderProxys;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.ImmediateSurface;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.internal.compat.quirk.OnePixelShiftQuirk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Image-analysis use case. It builds the reader pipeline for each suggested resolution and
 * forwards rotation, crop and transform updates to the analyzer host.
 */
public final class ImageAnalysisUseCase extends StandInUseCase {
    public static final DefaultConfig DEFAULT_CONFIG_HOLDER = new DefaultConfig();
    public final ImageAnalysisAbstractAnalyzer analyzer;
    public ImageAnalysis.Analyzer pipelineSession;
    public SessionConfig.Builder surfaceRequest;
    public final Object lock = new Object();
    public DeferrableSurface analyzerSurface;
    public SessionConfig.CloseableErrorListener surfaceOutput;

    public ImageAnalysisUseCase(ImageAnalysisConfig config) {
        super(config);
        ImageAnalysisConfig aCfg = (ImageAnalysisConfig) getCurrentConfig();
        boolean z = false;
        // Backpressure strategy 1 selects the blocking analyzer. Any other value, including the default
        // 0, selects the non-blocking one, which runs on the configured executor or the default handler.
        if (((Integer) ((CameraConfigs) aCfg.getConfig()).retrieveValue(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0)) == 1) {
            this.analyzer = new ImageAnalysisBlockingAnalyzer();
        } else {
            this.analyzer = new ImageAnalysisNonBlockingAnalyzer(config.getBackgroundExecutor(CameraUiUtils.getSerialHandlerExecutor()));
        }
        this.analyzer.outputFormat = getOutputImageFormat();
        ImageAnalysisConfig analysisConfig = (ImageAnalysisConfig) getCurrentConfig();
        analysisConfig.getClass();
        Boolean w = (Boolean) analysisConfig.retrieveValue(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_ROTATION_ENABLED, Boolean.FALSE);
        if (w) {
            z = true;
        }

        // Copied once at construction, so a later config change does not update the host's
        // flipRotation.
        this.analyzer.flipRotation = z;
    }

    public final void clearPipeline() {
        synchronized (this.lock) {
            // The analyzer is cleared first so no frame reaches it while the use case goes inactive.
            // That happens only if an analyzer was set.
            this.analyzer.setAnalyzer(null, null);
            if (this.pipelineSession != null) {
                notifyInactive();
            }

            this.pipelineSession = null;
        }
    }

    /**
     * Must run on the main thread. It also replaces analyzerSurface and surfaceOutput, closing or
     * releasing the previous ones.
     */
    public final SessionConfig.Builder createPipeline(ImageAnalysisConfig aCfg, StreamSpec resolutionInfo) {
        CameraUiUtils.checkMainThread();
        Size resolution = resolutionInfo.getResolution();
        SerialHandlerExecutor an = CameraUiUtils.getSerialHandlerExecutor();
        aCfg.getClass();
        Executor executor = aCfg.getBackgroundExecutor(an);
        executor.getClass();
        ImageAnalysisConfig aCfg2 = (ImageAnalysisConfig) getCurrentConfig();
        int i = (Integer) ((CameraConfigs) aCfg2.getConfig()).retrieveValue(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0);
        int queueDepth;
        // With backpressure strategy 1 the reader depth comes from the image queue depth, defaulting
        // to 6. Other strategies use a fixed depth of 4.
        if (i == 1) {
            ImageAnalysisConfig aCfg3 = (ImageAnalysisConfig) getCurrentConfig();
            aCfg3.getClass();
            queueDepth = (Integer) ((CameraConfigs) aCfg3.getConfig()).retrieveValue(ImageAnalysisConfig.OPTION_IMAGE_QUEUE_DEPTH, 6);

        } else {
            queueDepth = 4;
        }

        CameraConfigs configOptions = (CameraConfigs) aCfg.getConfig();
        SafeCloseImageReaderProxy orientationReader = null;
        if (configOptions.retrieveValue(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, null) != null) {
            throw new ClassCastException();
        }

        SafeCloseImageReaderProxy outputImageReader = new SafeCloseImageReaderProxy(ImageReaderProxys.createIsolatedReader(resolution.getWidth(), resolution.getHeight(), getCurrentConfig().getInputFormat(), queueDepth));
        boolean data;
        int width;
        int height;
        if (getCamera() != null) {
            Camera _CameraInfo = getCamera();
            ImageAnalysisConfig aCfg3 = (ImageAnalysisConfig) getCurrentConfig();
            Boolean sb = false;
            aCfg3.getClass();

            // Width and height are swapped only when output image rotation is enabled and the relative
            // rotation is 90 or 270. For example, 640x480 becomes 480x640.
            if ((Boolean) aCfg3.retrieveValue(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_ROTATION_ENABLED, sb) && getRelativeRotation(_CameraInfo, false) % 180 != 0) {
                data = true;
            } else {
                data = false;
            }
        } else {
            data = false;
        }

        if (data) {
            width = resolution.getHeight();
        } else {
            width = resolution.getWidth();
        }

        if (data) {
            height = resolution.getWidth();
        } else {
            height = resolution.getHeight();
        }

        int imageFormat;
        if (getOutputImageFormat() == 2) {
            imageFormat = 1;
        } else {
            imageFormat = 35;
        }

        boolean needsOrientationReader;
        // A second reader is needed when the input format is 35 and the output image format is 2
        // (RGBA_8888).
        if (getCurrentConfig().getInputFormat() == 35 && getOutputImageFormat() == 2) {
            needsOrientationReader = true;
        } else {
            needsOrientationReader = false;
        }

        // 旋转不为 0 时始终需要旋转缓冲区，否则按配置决定
        boolean rotateBuffer = true;
        if (getCurrentConfig().getInputFormat() == 35) {
            // With input format 35 and a camera rotation of 0 or no camera, the buffer is rotated
            // only if one-pixel shift is explicitly TRUE. A null or FALSE value turns it off.
            if (getCamera() == null || getRelativeRotation(getCamera(), false) == 0) {
                Boolean var = Boolean.TRUE;
                ImageAnalysisConfig acg = (ImageAnalysisConfig) getCurrentConfig();
                acg.getClass();
                if (!var.equals((Boolean) acg.retrieveValue(ImageAnalysisConfig.OPTION_ONE_PIXEL_SHIFT_ENABLED, null))) {
                    rotateBuffer = false;
                }
            }
        } else {
            rotateBuffer = false;
        }

        if (needsOrientationReader || rotateBuffer) {
            // The second reader uses the same maxImages as the input reader, so it cannot fall
            // behind the input queue depth.
            orientationReader = new SafeCloseImageReaderProxy(ImageReaderProxys.createIsolatedReader(width, height, imageFormat, outputImageReader.getMaxImages()));
        }

        if (orientationReader != null) {
            ImageAnalysisAbstractAnalyzer host = this.analyzer;
            // Written under host.lock because the host reads processedImageReader while handling
            // frames.
            synchronized (host.lock) {
                host.processedImageReader = orientationReader;
            }
        }

        Camera info = getCamera();
        if (info != null) {
            // With no camera bound, the host keeps its previous relativeRotation.
            this.analyzer.relativeRotation = getRelativeRotation(info, false);
        }

        outputImageReader.setOnImageAvailableListener(this.analyzer, executor);

        SessionConfig.Builder sessionBuilder = SessionConfig.Builder.createFrom(aCfg, resolutionInfo.getResolution());
        ConfigSource surface = resolutionInfo.getImplementationOptions();
        if (surface != null) {
            sessionBuilder.addImplementationOptions(surface);
        }

        DeferrableSurface uvcCameraIO = this.analyzerSurface;
        if (uvcCameraIO != null) {
            // The old surface is closed before a new one is created, so two analyzer surfaces
            // never stay open at once.
            uvcCameraIO.close();
        }

        this.analyzerSurface = new ImmediateSurface(outputImageReader.getSurface(), resolution, getCurrentConfig().getInputFormat());
        SafeCloseImageReaderProxy processedReader = orientationReader;
        // Once the surface terminates, the listener runs on the main thread and closes both
        // readers. orientationReader may be null here.
        this.analyzerSurface.getTerminationFuture()
                .addListener(() -> {
                    outputImageReader.safeClose();
                    if (processedReader != null) {
                        processedReader.safeClose();
                    }
                }, CameraUiUtils.getMainThreadExecutor());

        Range range = resolutionInfo.getExpectedFrameRateRange();
        sessionBuilder.setExpectedFrameRateRange(range);

        // -1 (mirror mode unspecified) is passed as the last addSurface argument, with the stream's
        // dynamic range and no physical camera id.
        sessionBuilder.addSurface(this.analyzerSurface, resolutionInfo.getDynamicRange(), null, -1);
        SessionConfig.CloseableErrorListener releaser = this.surfaceOutput;
        if (releaser != null) {
            // The previous releaser is closed before being replaced, so only the newest one is
            // attached to the session.
            releaser.close();
        }

        // On a session error, while a camera is bound, the pipeline is built anew for the attached
        // stream (createPipeline closes this listener and the old surface).
        this.surfaceOutput = new SessionConfig.CloseableErrorListener((sessionConfig, error) -> {
            if (getCamera() != null) {
                this.surfaceRequest = createPipeline((ImageAnalysisConfig) getCurrentConfig(), getAttachedStreamSpec());
                updateSessionConfig(Collections.singletonList(this.surfaceRequest.build()));
            }
        });
        sessionBuilder.setErrorListener(this.surfaceOutput);
        return sessionBuilder;
    }

    /**
     * Reads the output image format option, defaulting to 1. createPipeline compares this value with 2.
     */
    public final int getOutputImageFormat() {
        ImageAnalysisConfig config = (ImageAnalysisConfig) getCurrentConfig();
        config.getClass();
        return (Integer) config.retrieveValue(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_FORMAT, 1);
    }

    /** The stand-in base's stream size when no resolution selector sets one: the default resolution. */
    @Override
    protected Size defaultResolution() {
        return (Size) getCurrentConfig().retrieveValue(ImageOutputConfig.OPTION_DEFAULT_RESOLUTION,
                DefaultConfig.defaultConfig.retrieveValue(ImageOutputConfig.OPTION_DEFAULT_RESOLUTION, null));
    }

    @Override
    public final UseCaseConfig getDefaultConfig(boolean applyDefaults, UseCaseConfigFactory configProvider) {
        DEFAULT_CONFIG_HOLDER.getClass();
        ImageAnalysisConfig config = DefaultConfig.defaultConfig;
        config.getClass();
        ConfigSource optionsConfig = configProvider.getConfig(config.getCaptureType(), 1);
        // Defaults are merged in only when applyDefaults is true. Without them, a null from the
        // provider makes this method return null.
        if (applyDefaults) {
            optionsConfig = ConfigSource.mergeConfigs(optionsConfig, config);
        }

        if (optionsConfig == null) {
            return null;
        }

        UseCaseConfig.Builder configBuilder = getUseCaseConfigBuilder(optionsConfig);
        return new ImageAnalysisConfig(CameraConfigs.from(configBuilder.getMutableConfig()));
    }

    @Override
    public final UseCaseConfig.Builder getUseCaseConfigBuilder(ConfigSource configSource) {
        MutableOptionsBundle optionsMutable = MutableOptionsBundle.from(configSource);
        return ImageAnalysis.Builder.fromConfig(optionsMutable);
    }

    @Override
    public final void onStateAttached() {
        this.analyzer.attached = true;
    }

    @Override
    public final UseCaseConfig onMergeConfig(CameraInfoInternal _CameraInfo, UseCaseConfig.Builder configBuilder) {
        ImageAnalysisConfig config = (ImageAnalysisConfig) getCurrentConfig();
        config.getClass();
        Boolean w = (Boolean) config.retrieveValue(ImageAnalysisConfig.OPTION_ONE_PIXEL_SHIFT_ENABLED, null);
        boolean hasQuirk = _CameraInfo.getCameraQuirks().contains(OnePixelShiftQuirk.class);
        // An explicit one-pixel-shift value overrides the quirk check. When the value is null, the
        // one-pixel shift follows whether the camera reports OnePixelShiftQuirk.
        this.analyzer.onePixelShift = w != null ? w.booleanValue() : hasQuirk;
        synchronized (this.lock) {
        }
        return configBuilder.getUseCaseConfig();
    }

    @Override
    public final String toString() {
        return "ImageAnalysis:".concat(getName());
    }

    @Override
    public final StreamSpec onSuggestedStreamSpecImplementationOptionsUpdated(ConfigSource options) {
        // surfaceRequest must already be set by onSuggestedStreamSpecUpdated; if it is null, this
        // throws NullPointerException.
        this.surfaceRequest.addImplementationOptions(options);
        Object sessionConfig = this.surfaceRequest.build();
        ArrayList list = new ArrayList<>(1);
        Objects.requireNonNull(sessionConfig);
        list.add(sessionConfig);
        updateSessionConfig(Collections.unmodifiableList(list));
        StreamSpec.Builder binding = getAttachedStreamSpec().toBuilder();
        binding.setImplementationOptions(options);
        return binding.build();
    }

    @Override
    public final StreamSpec onSuggestedStreamSpecUpdated(StreamSpec resolutionInfo, StreamSpec resolutionDetail) {
        ImageAnalysisConfig analysisConfig = (ImageAnalysisConfig) getCurrentConfig();
        // getCameraId (the attached check) runs before the pipeline is built, and the new session
        // config replaces the previous one as a single-element list.
        getCameraId();
        this.surfaceRequest = createPipeline(analysisConfig, resolutionInfo);
        Object sessionConfig = this.surfaceRequest.build();
        ArrayList list = new ArrayList<>(1);
        Objects.requireNonNull(sessionConfig);
        list.add(sessionConfig);
        updateSessionConfig(Collections.unmodifiableList(list));
        return resolutionInfo;
    }

    @Override
    public final void onUnbind() {
        // Must run on the main thread. The releaser is released and the surface closed before the
        // host detaches.
        CameraUiUtils.checkMainThread();
        SessionConfig.CloseableErrorListener releaser = this.surfaceOutput;
        if (releaser != null) {
            releaser.close();
            this.surfaceOutput = null;
        }

        DeferrableSurface var = this.analyzerSurface;
        if (var != null) {
            var.close();
            this.analyzerSurface = null;
        }

        ImageAnalysisAbstractAnalyzer host = this.analyzer;
        // Clearing attached makes any AnalysisFrameTask that runs afterwards fail its completer
        // with "ImageAnalysis is detached".
        host.attached = false;
        host.detach();
        super.onUnbind();
    }

    @Override
    public final void setSensorToBufferTransformMatrix(Matrix matrix) {
        super.setSensorToBufferTransformMatrix(matrix);
        ImageAnalysisAbstractAnalyzer host = this.analyzer;
        // The matrix and its copy are updated together under host.lock, so readers never see one
        // without the other.
        synchronized (host.lock) {
            host.sensorMatrix = matrix;
            host.sensorMatrixCopy = new Matrix(host.sensorMatrix);
        }
    }

    @Override
    public final void setViewPortCropRect(Rect rect) {
        super.setViewPortCropRect(rect);
        ImageAnalysisAbstractAnalyzer host = this.analyzer;
        synchronized (host.lock) {
            // The crop rect is also kept on the use case. The host's rect and its copy are updated
            // together under host.lock.
            host.viewPortRect = rect;
            host.viewPortRectCopy = new Rect(host.viewPortRect);
        }
    }

}
