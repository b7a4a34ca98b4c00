/*
 * Implements FutureTask for one analysis frame. analyzeImage packs the stored frame data and the
 * given completer into an AnalysisFrameTask and runs it on the stored executor. The completer is
 * settled by that task, not by this method.
 */
package app.imageanalysis;

import app.camera.CallbackDispatcher;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageAnalysisAbstractAnalyzer;
import androidx.camera.core.ImageProxy;

import app.completer.Completer;
import app.completer.FutureTask;

import java.util.concurrent.Executor;

public final class AnalyzerExecutor implements FutureTask {
    public final ImageAnalysisAbstractAnalyzer analyzer;
    public final Executor executor;
    public final ImageProxy frameOwner;
    public final Matrix sensorMatrix;
    public final ImageProxy rotationInfo;
    public final Rect cropRect;
    public final CallbackDispatcher imageProxyInfo;

    public AnalyzerExecutor(ImageAnalysisAbstractAnalyzer analyzer, Executor executor, ImageProxy frameOwner, Matrix sensorMatrix, ImageProxy rotationInfo, Rect cropRect, CallbackDispatcher imageProxyInfo) {
        this.analyzer = analyzer;
        this.executor = executor;
        this.frameOwner = frameOwner;
        this.sensorMatrix = sensorMatrix;
        this.rotationInfo = rotationInfo;
        this.cropRect = cropRect;
        this.imageProxyInfo = imageProxyInfo;
    }

    @Override
    public final Object analyzeImage(Completer completer) {
        AnalysisFrameTask task = new AnalysisFrameTask(this.analyzer, this.frameOwner, this.sensorMatrix, this.rotationInfo, this.cropRect, this.imageProxyInfo, completer);
        this.executor.execute(task);
        // This returned string is not the frame result; the task sets the completer to null on
        // success or to an exception when the analyzer is detached.
        return "analyzeImage";
    }
}
