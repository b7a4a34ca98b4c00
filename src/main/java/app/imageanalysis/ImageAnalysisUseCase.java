package app.imageanalysis;

import app.camera.AnalysisConfig;
import app.camera.AnalyzerSurface;
import app.camera.CameraConfigs;
import app.camera.CameraInfo;
import app.camera.CameraInfoHolder;
import app.camera.CameraSensorInfo;
import app.camera.ConfigOption;
import app.camera.ConfigProvider;
import app.camera.ConfigSource;
import app.camera.CropKeys;
import app.camera.FileNameFormatter;
import app.camera.MutableOptions;
import app.camera.OptionsConfig;
import app.camera.ResolutionInfo;
import app.camera.SessionBuilder;
import app.camera.SessionOptionsBuilder;
import app.camera.StatusBinding;
import app.camera.SurfaceReleaser;
import app.camera.SurfaceRequestCallback;
import app.camera.util.CameraUiUtils;
import app.config.ConfigBuilder;
import app.exec.SerialHandlerExecutor;
import app.image.ImageReaderProxies;
import app.options.SurfaceOptions;
import app.galneto.CameraCallbackTask;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import androidx.camera.core.internal.compat.quirk.OnePixelShiftQuirk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;

import future.FutureUtils;

/**
 * Image-analysis use case. It builds the reader pipeline for each suggested resolution and
 * forwards rotation, crop and transform updates to the analyzer host.
 */
public final class ImageAnalysisUseCase extends OptionalSizeSupplier {
    public static final DefaultConfig DEFAULT_CONFIG_HOLDER = new DefaultConfig();
    public final CameraHost analyzer;
    public CameraCallbackTask pipelineSession;
    public SessionBuilder surfaceRequest;
    public final Object lock = new Object();
    public AnalyzerSurface analyzerSurface;
    public SurfaceReleaser surfaceOutput;

    public ImageAnalysisUseCase(AnalysisConfig config) {
        super(config);
        AnalysisConfig aCfg = (AnalysisConfig) this.currentConfig;
        boolean z = false;
        // MODE 1 selects the synchronous host. Any other value, including the default 0, selects
        // the async host, which runs on the configured executor or the default handler.
        if (((Integer) ((CameraConfigs) aCfg.getOptions()).retrieveOption(AnalysisConfig.MODE, 0)) == 1) {
            this.analyzer = new SyncCameraHost();
        } else {
            this.analyzer = new AsyncCameraHost(FileNameFormatter.getExecutor(config, CameraUiUtils.getHDefaultInstance()));
        }
        this.analyzer.outputFormat = getOutputImageFormat();
        AnalysisConfig analysisConfig = (AnalysisConfig) this.currentConfig;
        analysisConfig.getClass();
        Boolean w = (Boolean) FileNameFormatter.retrieve(analysisConfig, AnalysisConfig.FLIP_ROTATION, Boolean.FALSE);
        if (w) {
            z = true;
        }

        // Copied once at construction, so a later config change does not update the host's
        // flipRotation.
        this.analyzer.flipRotation = z;
    }

    public final void clearPipeline() {
        synchronized (this.lock) {
            // The analyzer is cleared first so no frame reaches it while the session is reset. The
            // reset runs only if a session existed.
            this.analyzer.setAnalyzer(null, null);
            if (this.pipelineSession != null) {
                this.state = 2;
                notifyReset();
            }

            this.pipelineSession = null;
        }
    }

    /**
     * Must run on the main thread. It also replaces analyzerSurface and surfaceOutput, closing or
     * releasing the previous ones.
     */
    public final SessionBuilder createPipeline(AnalysisConfig aCfg, ResolutionInfo resolutionInfo) {
        CameraUiUtils.checkMainThread();
        Size resolution = resolutionInfo.resolution;
        SerialHandlerExecutor an = CameraUiUtils.getHDefaultInstance();
        aCfg.getClass();
        Executor executor = FileNameFormatter.getExecutor(aCfg, an);
        executor.getClass();
        AnalysisConfig aCfg2 = (AnalysisConfig) this.currentConfig;
        int i = (Integer) ((CameraConfigs) aCfg2.getOptions()).retrieveOption(AnalysisConfig.MODE, 0);
        int queueDepth;
        // In MODE 1 the reader depth comes from QUEUE_DEPTH, defaulting to 6. Other modes use a
        // fixed depth of 4.
        if (i == 1) {
            AnalysisConfig aCfg3 = (AnalysisConfig) this.currentConfig;
            aCfg3.getClass();
            queueDepth = (Integer) ((CameraConfigs) aCfg3.getOptions()).retrieveOption(AnalysisConfig.QUEUE_DEPTH, 6);

        } else {
            queueDepth = 4;
        }

        CameraConfigs configOptions = (CameraConfigs) aCfg.getOptions();
        ImageReaderProxy orientationReader = null;
        if (configOptions.retrieveOption(AnalysisConfig.LEGACY_CONFIG, null) != null) {
            throw new ClassCastException();
        }

        ImageReaderProxy outputImageReader = new ImageReaderProxy(ImageReaderProxies.newInstance(resolution.getWidth(), resolution.getHeight(), this.currentConfig.getInputFormat(), queueDepth));
        boolean data;
        int width;
        int height;
        if (getCamera() != null) {
            CameraSensorInfo _CameraInfo = getCamera();
            AnalysisConfig aCfg3 = (AnalysisConfig) this.currentConfig;
            Boolean sb = false;
            aCfg3.getClass();

            // Width and height are swapped only when FLIP_ROTATION is set and the relative
            // rotation is 90 or 270. For example, 640x480 becomes 480x640.
            if ((Boolean) FileNameFormatter.retrieve(aCfg3, AnalysisConfig.FLIP_ROTATION, sb) && getRelativeRotation(_CameraInfo, false) % 180 != 0) {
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
        // A second reader is needed when the input format is 35 and the value read under
        // BACKPRESSURE is 2.
        if (this.currentConfig.getInputFormat() == 35 && getOutputImageFormat() == 2) {
            needsOrientationReader = true;
        } else {
            needsOrientationReader = false;
        }

        // 旋转不为 0 时始终需要旋转缓冲区，否则按配置决定
        boolean rotateBuffer = true;
        if (this.currentConfig.getInputFormat() == 35) {
            // With input format 35 and a camera rotation of 0 or no camera, the buffer is rotated
            // only if ROTATE_OUTPUT is explicitly TRUE. A null or FALSE value turns it off.
            if (getCamera() == null || getRelativeRotation(getCamera(), false) == 0) {
                Boolean var = Boolean.TRUE;
                AnalysisConfig acg = (AnalysisConfig) this.currentConfig;
                acg.getClass();
                if (!var.equals((Boolean) FileNameFormatter.retrieve(acg, AnalysisConfig.ROTATE_OUTPUT, null))) {
                    rotateBuffer = false;
                }
            }
        } else {
            rotateBuffer = false;
        }

        if (needsOrientationReader || rotateBuffer) {
            // The second reader uses the same maxImages as the input reader, so it cannot fall
            // behind the input queue depth.
            orientationReader = new ImageReaderProxy(ImageReaderProxies.newInstance(width, height, imageFormat, outputImageReader.getMaxImages()));
        }

        if (orientationReader != null) {
            CameraHost host = this.analyzer;
            // Written under host.lock because the host reads processedImageReader while handling
            // frames.
            synchronized (host.lock) {
                host.processedImageReader = orientationReader;
            }
        }

        CameraSensorInfo info = getCamera();
        if (info != null) {
            // With no camera bound, the host keeps its previous relativeRotation.
            this.analyzer.relativeRotation = getRelativeRotation(info, false);
        }

        outputImageReader.setOnImageAvailableListener(this.analyzer, executor);

        SessionBuilder sessionBuilder = SessionBuilder.createFrom(aCfg, resolutionInfo.resolution);
        SurfaceOptions surface = resolutionInfo.surfaceOptions;
        if (surface != null) {
            sessionBuilder.optionsBuilder.addOptions(surface);
        }

        CameraInfoHolder uvcCameraIO = this.analyzerSurface;
        if (uvcCameraIO != null) {
            // The old surface is closed before a new one is created, so two analyzer surfaces
            // never stay open at once.
            uvcCameraIO.close();
        }

        this.analyzerSurface = new AnalyzerSurface(outputImageReader.getSurface(), resolution, this.currentConfig.getInputFormat());
        // Once the surface terminates, the listener runs on the main thread and is given both
        // readers. orientationReader may be null here.
        FutureUtils.wrap(this.analyzerSurface.terminationFuture)
                .addListener(new OrderSelection(1, outputImageReader, orientationReader), CameraUiUtils.getMainThreadExecutor());

        Range range = resolutionInfo.frameRateRange;
        SessionOptionsBuilder optionsBuilder = sessionBuilder.optionsBuilder;
        optionsBuilder.getClass();
        ConfigOption rangeOption = CropKeys.FRAME_RATE_RANGE;
        ((MutableOptions) optionsBuilder.options).putOption(rangeOption, range);

        // -1 is passed as the last addSurface argument, with the resolution's surfaceSpec.
        sessionBuilder.addSurface(this.analyzerSurface, resolutionInfo.surfaceSpec, -1);
        SurfaceReleaser releaser = this.surfaceOutput;
        if (releaser != null) {
            // The previous releaser is released before being replaced, so only the newest one is
            // attached to the session.
            releaser.release();
        }

        this.surfaceOutput = new SurfaceReleaser(new SurfaceRequestCallback(this, 3));
        sessionBuilder.surfaceReleaser = this.surfaceOutput;
        return sessionBuilder;
    }

    /**
     * Reads the BACKPRESSURE option, defaulting to 1. createPipeline compares this value with 2.
     */
    public final int getOutputImageFormat() {
        AnalysisConfig config = (AnalysisConfig) this.currentConfig;
        config.getClass();
        return (Integer) FileNameFormatter.retrieve(config, AnalysisConfig.BACKPRESSURE, 1);
    }

    @Override
    public final OptionsConfig createDefaultConfig(boolean applyDefaults, ConfigProvider configProvider) {
        DEFAULT_CONFIG_HOLDER.getClass();
        AnalysisConfig config = DefaultConfig.defaultConfig;
        config.getClass();
        ConfigSource optionsConfig = configProvider.getConfig(FileNameFormatter.getConfigType(config), 1);
        // Defaults are merged in only when applyDefaults is true. Without them, a null from the
        // provider makes this method return null.
        if (applyDefaults) {
            optionsConfig = FileNameFormatter.merge(optionsConfig, config);
        }

        if (optionsConfig == null) {
            return null;
        }

        ConfigBuilder configBuilder = getAnalyzerConfig(optionsConfig);
        return new AnalysisConfig(CameraConfigs.from(configBuilder.options));
    }

    @Override
    public final ConfigBuilder getAnalyzerConfig(ConfigSource configSource) {
        MutableOptions optionsMutable = MutableOptions.from(configSource);
        return new ConfigBuilder(optionsMutable, 5);
    }

    @Override
    public final void onCameraDetached() {
        this.analyzer.attached = true;
    }

    @Override
    public final OptionsConfig onMergeConfig(CameraInfo _CameraInfo, ConfigBuilder configBuilder) {
        AnalysisConfig config = (AnalysisConfig) this.currentConfig;
        config.getClass();
        Boolean w = (Boolean) FileNameFormatter.retrieve(config, AnalysisConfig.ROTATE_OUTPUT, null);
        boolean hasQuirk = _CameraInfo.getQuirks().contains(OnePixelShiftQuirk.class);
        // An explicit ROTATE_OUTPUT value overrides the quirk check. When the value is null, the
        // one-pixel shift follows whether the camera reports OnePixelShiftQuirk.
        this.analyzer.onePixelShift = w != null ? w.booleanValue() : hasQuirk;
        synchronized (this.lock) {
        }
        return configBuilder.build();
    }

    @Override
    public final String toString() {
        return "ImageAnalysis:".concat(getName());
    }

    @Override
    public final ResolutionInfo onSurfaceOptionsUpdated(SurfaceOptions options) {
        // surfaceRequest must already be set by onSuggestedResolutionUpdated; if it is null, this
        // throws NullPointerException.
        this.surfaceRequest.addOptions(options);
        Object sessionConfig = this.surfaceRequest.build();
        ArrayList list = new ArrayList<>(1);
        Objects.requireNonNull(sessionConfig);
        list.add(sessionConfig);
        updateSessionConfig(Collections.unmodifiableList(list));
        StatusBinding binding = this.attachedResolutionInfo.toBuilder();
        binding.surfaceOptions = options;
        return binding.build();
    }

    @Override
    public final ResolutionInfo onSuggestedResolutionUpdated(ResolutionInfo resolutionInfo, ResolutionInfo resolutionDetail) {
        AnalysisConfig analysisConfig = (AnalysisConfig) this.currentConfig;
        // checkAttached runs before the pipeline is built, and the new session config replaces the
        // previous one as a single-element list.
        checkAttached();
        this.surfaceRequest = createPipeline(analysisConfig, resolutionInfo);
        Object sessionConfig = this.surfaceRequest.build();
        ArrayList list = new ArrayList<>(1);
        Objects.requireNonNull(sessionConfig);
        list.add(sessionConfig);
        updateSessionConfig(Collections.unmodifiableList(list));
        return resolutionInfo;
    }

    @Override
    public final void onDetach() {
        // Must run on the main thread. The releaser is released and the surface closed before the
        // host detaches.
        CameraUiUtils.checkMainThread();
        SurfaceReleaser releaser = this.surfaceOutput;
        if (releaser != null) {
            releaser.release();
            this.surfaceOutput = null;
        }

        CameraInfoHolder var = this.analyzerSurface;
        if (var != null) {
            var.close();
            this.analyzerSurface = null;
        }

        CameraHost host = this.analyzer;
        // Clearing attached makes any AnalysisFrameTask that runs afterwards fail its completer
        // with "ImageAnalysis is detached".
        host.attached = false;
        host.detach();
    }

    @Override
    public final void onTransformationChanged(Matrix matrix) {
        super.onTransformationChanged(matrix);
        CameraHost host = this.analyzer;
        // The matrix and its copy are updated together under host.lock, so readers never see one
        // without the other.
        synchronized (host.lock) {
            host.sensorMatrix = matrix;
            host.sensorMatrixCopy = new Matrix(host.sensorMatrix);
        }
    }

    @Override
    public final void onViewPortRectChanged(Rect rect) {
        this.viewPortCropRect = rect;
        CameraHost host = this.analyzer;
        synchronized (host.lock) {
            // The crop rect is also kept on the use case. The host's rect and its copy are updated
            // together under host.lock.
            host.viewPortRect = rect;
            host.viewPortRectCopy = new Rect(host.viewPortRect);
        }
    }

}
