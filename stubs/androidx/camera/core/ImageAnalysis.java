// Stand-in for CameraX (not served): androidx.camera.core.ImageAnalysis. Once bound to a started lifecycle, the
// analyzer gets YUV_420_888 ImageProxy frames of the moving test pattern on its executor, one at a time.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.camera.core.impl.TestPatternFrame;
import androidx.camera.core.impl.TestPatternImageProxy;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

import app.camera.CameraConfigs;
import app.camera.ConfigSource;

public class ImageAnalysis extends StandInUseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }
    }

    private final int backpressureStrategy;
    private final Object lock = new Object();
    private Executor executor;
    private Analyzer analyzer;
    /** The image the analyzer holds and has not closed yet; no other is sent until it closes. */
    private TestPatternImageProxy inFlight;
    /** The newest frame that came while one was in flight (older ones are dropped). */
    private TestPatternFrame latest;

    private final TestPatternCamera.FrameListener feed = new TestPatternCamera.FrameListener() {
        @Override
        public int frameWidth() {
            return getResolution().getWidth();
        }

        @Override
        public int frameHeight() {
            return getResolution().getHeight();
        }

        @Override
        public void onFrame(TestPatternFrame frame) {
            offer(frame);
        }
    };

    protected ImageAnalysis(ResolutionSelector resolutionSelector, int targetRotation, int backpressureStrategy) {
        super(resolutionSelector, targetRotation);
        this.backpressureStrategy = backpressureStrategy;
    }

    @Override
    protected Size defaultResolution() {
        return new Size(640, 480);
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    public int getOutputImageFormat() {
        return OUTPUT_IMAGE_FORMAT_YUV_420_888;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (lock) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    public void clearAnalyzer() {
        synchronized (lock) {
            this.analyzer = null;
            this.executor = null;
            this.latest = null;
        }
    }

    public Executor getBackgroundExecutor() {
        synchronized (lock) {
            // This gives the analyzer's executor; CameraX instead gives the background executor
            // set on the builder, or null.
            return executor;
        }
    }

    private void offer(TestPatternFrame frame) {
        synchronized (lock) {
            if (analyzer == null || !active) {
                return;
            }
            // Older waiting frames are dropped under either strategy, because backpressureStrategy
            // is only reported. CameraX instead hands every frame over in order under
            // STRATEGY_BLOCK_PRODUCER.
            if (inFlight != null) {
                latest = frame;
                return;
            }
            sendLocked(frame);
        }
    }

    private void sendLocked(TestPatternFrame frame) {
        Analyzer a = analyzer;
        Executor e = executor;
        TestPatternImageProxy[] holder = new TestPatternImageProxy[1];
        TestPatternImageProxy image = new TestPatternImageProxy(frame, relativeRotation(), () -> onClosed(holder[0]));
        holder[0] = image;
        inFlight = image;
        try {
            e.execute(() -> {
                try {
                    a.analyze(image);
                } catch (RuntimeException ex) {
                    image.close();
                    throw ex;
                }
            });
        } catch (RuntimeException rejected) {
            // A shut-down executor takes no more frames.
            inFlight = null;
        }
    }

    private void onClosed(TestPatternImageProxy image) {
        synchronized (lock) {
            if (inFlight != image) {
                return;
            }
            inFlight = null;
            TestPatternFrame next = latest;
            latest = null;
            if (next != null && analyzer != null && active) {
                sendLocked(next);
            }
        }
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
            d.addListener(feed);
        } else {
            d.removeListener(feed);
        }
    }

    @Override
    public void onUnbind() {
        TestPatternCamera d = device;
        if (d != null) {
            d.removeListener(feed);
        }
        super.onUnbind();
        synchronized (lock) {
            latest = null;
        }
    }

    public static final class Builder implements UseCaseConfig.Builder {
        private ResolutionSelector resolutionSelector;
        private int targetRotation;
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;
        /** The options an ImageAnalysisConfig is made of (the ImageAnalysis copy builds from these). */
        private final MutableOptionsBundle mutableConfig;

        public Builder() {
            this(MutableOptionsBundle.create());
        }

        private Builder(MutableOptionsBundle mutableConfig) {
            this.mutableConfig = mutableConfig;
            mutableConfig.insertOption(UseCaseConfig.OPTION_CAPTURE_TYPE, UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS);
        }

        /** A builder holding the options of configuration. */
        public static Builder fromConfig(ConfigSource configuration) {
            return new Builder(MutableOptionsBundle.from(configuration));
        }

        @Override
        public MutableOptionsBundle getMutableConfig() {
            return mutableConfig;
        }

        @Override
        public ImageAnalysisConfig getUseCaseConfig() {
            return new ImageAnalysisConfig(CameraConfigs.from(mutableConfig));
        }

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            // The argument is ignored, so output stays YUV_420_888, while CameraX also honours
            // OUTPUT_IMAGE_FORMAT_RGBA_8888.
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(resolutionSelector, targetRotation, backpressureStrategy);
        }
    }
}
