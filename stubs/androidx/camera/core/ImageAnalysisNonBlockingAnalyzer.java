// Stand-in for CameraX's androidx.camera.core.ImageAnalysisNonBlockingAnalyzer: while one image is
// being analyzed, only the newest that comes meanwhile is kept for next (STRATEGY_KEEP_ONLY_LATEST).
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.Executor;

public final class ImageAnalysisNonBlockingAnalyzer extends ImageAnalysisAbstractAnalyzer {
    private final Executor backgroundExecutor;
    private final Object cacheLock = new Object();
    private ImageProxy postedImage;
    private ImageProxy cachedImage;

    public ImageAnalysisNonBlockingAnalyzer(Executor backgroundExecutor) {
        this.backgroundExecutor = backgroundExecutor;
    }

    @Override
    ImageProxy acquireImage(ImageReaderProxy imageReaderProxy) {
        return imageReaderProxy.acquireLatestImage();
    }

    @Override
    void onValidImageAvailable(ImageProxy imageProxy) {
        synchronized (cacheLock) {
            if (!attached) {
                imageProxy.close();
                return;
            }
            if (postedImage != null) {
                // One is being analyzed: keep this as the next one, dropping an older kept image.
                if (cachedImage != null) {
                    cachedImage.close();
                }
                cachedImage = imageProxy;
                return;
            }
            postedImage = imageProxy;
        }
        analyzeImage(imageProxy).addListener(() -> {
            imageProxy.close();
            ImageProxy next;
            synchronized (cacheLock) {
                postedImage = null;
                next = cachedImage;
                cachedImage = null;
            }
            if (next != null) {
                onValidImageAvailable(next);
            }
        }, backgroundExecutor);
    }

    @Override
    void clearCache() {
        synchronized (cacheLock) {
            if (cachedImage != null) {
                cachedImage.close();
                cachedImage = null;
            }
        }
    }
}
