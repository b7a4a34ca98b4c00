// Stand-in for CameraX's androidx.camera.core.ImageAnalysisAbstractAnalyzer: takes images from the
// use case's reader and hands each to the subscribed analyzer on its executor.
package androidx.camera.core;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.impl.ImageReaderProxy;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.core.os.OperationCanceledException;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * The fields are the ones ImageAnalysis (app.imageanalysis.ImageAnalysisUseCase) and the analyze
 * step write and read directly: lock guards processedImageReader and the matrix and rect pairs.
 */
public abstract class ImageAnalysisAbstractAnalyzer implements ImageReaderProxy.OnImageAvailableListener {
    public final Object lock = new Object();
    /** Cleared once the use case is unbound; an analyze step then fails instead of analyzing. */
    public volatile boolean attached = true;
    /** Output image rotation enabled: images are rotated upright, so they report rotation 0. */
    public volatile boolean flipRotation;
    public volatile int relativeRotation;
    public volatile int outputFormat = ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888;
    public volatile boolean onePixelShift;
    public SafeCloseImageReaderProxy processedImageReader;
    public Matrix sensorMatrix = new Matrix();
    public Matrix sensorMatrixCopy = new Matrix();
    public Rect viewPortRect = new Rect();
    public Rect viewPortRectCopy = new Rect();
    private Executor userExecutor;
    private ImageAnalysis.Analyzer subscribedAnalyzer;

    /** The next image to analyze from the reader, or null. */
    abstract ImageProxy acquireImage(ImageReaderProxy imageReaderProxy);

    /** An image came that can be analyzed (it must be closed once done with). */
    abstract void onValidImageAvailable(ImageProxy imageProxy);

    /** Drops the images kept for later. */
    abstract void clearCache();

    @Override
    public void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        try {
            ImageProxy imageProxy = acquireImage(imageReaderProxy);
            if (imageProxy != null) {
                onValidImageAvailable(imageProxy);
            }
        } catch (IllegalStateException e) {
            // The reader is closed or has no free slot: this image is skipped.
        }
    }

    /**
     * Runs the subscribed analyzer on the image; done once the analyzer returns. This is the step
     * app.imageanalysis.AnalyzerExecutor and AnalysisFrameTask copy (with the app's analyzer inlined).
     */
    ListenableFuture<Object> analyzeImage(ImageProxy imageProxy) {
        Executor executor;
        ImageAnalysis.Analyzer analyzer;
        Matrix matrix;
        Rect cropRect;
        synchronized (lock) {
            executor = userExecutor;
            analyzer = subscribedAnalyzer;
            matrix = sensorMatrixCopy;
            cropRect = viewPortRectCopy;
        }
        if (analyzer == null || executor == null) {
            ResolvableFuture<Object> failed = ResolvableFuture.create();
            failed.setException(new OperationCanceledException("No analyzer or executor currently set."));
            return failed;
        }
        // No rotation or format conversion is done here, so the image analyzed is the one acquired.
        return CallbackToFutureAdapter.getFuture(completer -> {
            executor.execute(() -> {
                if (attached) {
                    ImageInfo imageInfo = ImmutableImageInfo.create(imageProxy.getImageInfo().getTagBundle(),
                            imageProxy.getImageInfo().getTimestamp(), flipRotation ? 0 : relativeRotation, matrix);
                    ImageProxy outputImageProxy = new SettableImageProxy(imageProxy, null, imageInfo);
                    if (!cropRect.isEmpty()) {
                        outputImageProxy.setCropRect(cropRect);
                    }
                    analyzer.analyze(outputImageProxy);
                    completer.set(null);
                } else {
                    completer.setException(new OperationCanceledException("ImageAnalysis is detached"));
                }
            });
            return "analyzeImage";
        });
    }

    public void setAnalyzer(Executor userExecutor, ImageAnalysis.Analyzer subscribedAnalyzer) {
        if (subscribedAnalyzer == null) {
            clearCache();
        }
        synchronized (lock) {
            this.subscribedAnalyzer = subscribedAnalyzer;
            this.userExecutor = userExecutor;
        }
    }

    public void detach() {
        attached = false;
        clearCache();
    }
}
