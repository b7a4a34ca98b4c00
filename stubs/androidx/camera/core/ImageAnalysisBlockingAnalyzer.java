// Stand-in for CameraX's androidx.camera.core.ImageAnalysisBlockingAnalyzer: analyzes every image
// in order (STRATEGY_BLOCK_PRODUCER); the reader waits while the analyzer holds its images.
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.Executor;

public final class ImageAnalysisBlockingAnalyzer extends ImageAnalysisAbstractAnalyzer {
    private static final Executor DIRECT = Runnable::run;

    @Override
    ImageProxy acquireImage(ImageReaderProxy imageReaderProxy) {
        return imageReaderProxy.acquireNextImage();
    }

    @Override
    void onValidImageAvailable(ImageProxy imageProxy) {
        analyzeImage(imageProxy).addListener(imageProxy::close, DIRECT);
    }

    @Override
    void clearCache() {
    }
}
