/*
 * Serves as one callback object for several camera and future interfaces, with the kind field
 * choosing the behaviour inside runTask, apply and onResult. runTask receives a completer, hands
 * it to work that resolves it later, and returns a descriptive label at once. apply turns an input
 * into a ListenableFuture, often a failed one instead of throwing. onTransformationInfoUpdate
 * ignores kind and always treats target as a DefaultSurfaceProcessor and payload as a
 * SurfaceRequest. target and payload are cast to different types per kind, so each instance must
 * be built with the matching pair.
 */
package app.galneto;

import com.google.common.util.concurrent.ListenableFuture;
import app.camera.BackgroundTask;
import app.camera.CallbackDispatcher;
import app.camera.ConfigSource;
import androidx.camera.core.impl.DeferrableSurface;
import app.camera.CameraReleaser;
import androidx.camera.core.impl.CaptureConfig;
import app.camera.CapturedImage;
import androidx.camera.core.impl.DeferrableSurface.SurfaceClosedException;
import app.camera.OrderSelection;
import app.camera.ResultCallback;
import androidx.camera.lifecycle.SaveCallback;
import androidx.camera.core.impl.SessionConfig;
import app.camera.util.CameraUiUtils;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.core.streamsharing.StreamSharing;
import androidx.camera.core.streamsharing.VirtualCameraControl;
import app.concurrent.CompleterTask;
import app.concurrent.ResultCompleter;
import app.concurrent.SettableResult;
import app.exec.MainThreadExecutor;
import app.exec.ThreadExecutor;
import app.gl.CompleterAction;
import app.gl.PictureCapture;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.OpenGlRenderer;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.SurfaceRequest.TransformationInfo;
import androidx.camera.core.SurfaceRequest.TransformationInfoListener;
import androidx.camera.core.CameraX;
import app.imageanalysis.ContextInitTask;
import app.imageanalysis.ImageResult;
import androidx.camera.core.DynamicRange;
import app.imageanalysis.SurfaceProvisionRequest;
import app.logging.AppLogger;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import app.output.FileSource;
import androidx.camera.core.processing.SurfaceProcessorNode;
import androidx.camera.core.processing.util.GLUtils.InputFormat;
import app.session.CameraSession;
import androidx.camera.camera2.internal.Camera2CapturePipeline.ScreenFlashTask;
import androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl;
import intrinsics.Checks;
import app.video.StreamUpdateListener;
import androidx.camera.video.VideoCapture;
import preview.TextureViewImpl;
import E.l_2;
import future.FailureListener;
import future.FutureEmpty;
import future.FutureUtils;
import future.TimedCompletion;

import android.content.Context;
import android.os.SystemClock;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraCallbackTask implements CompleterTask, TransformationInfoListener, AsyncFunction, FailureListener, ResultCallback<CapturedImage> {

    // selects which of the actions below this instance performs
    public final int kind;
    /**
     * The object the selected action works on, for example a processor, a session or a
     * TextureViewImpl.
     */
    public final Object target;
    /**
     * The second input of the action, for example a DynamicRange, a Surface, a list or a callback.
     */
    public final Object payload;

    public CameraCallbackTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixes kind 1, so runTask schedules renderer initialisation on this DefaultSurfaceProcessor.
     */
    public CameraCallbackTask(DefaultSurfaceProcessor pipeline, DynamicRange config) {
        this.kind = 1;
        Map map = Collections.EMPTY_MAP;
        this.target = pipeline;
        this.payload = config;
    }

    /**
     * Fixes kind 3, which runs the same initialisation on a DualSurfaceProcessor.
     */
    public CameraCallbackTask(DualSurfaceProcessor renderer, DynamicRange config) {
        this.kind = 3;
        Map map = Collections.EMPTY_MAP;
        this.target = renderer;
        this.payload = config;
    }

    @Override
    public final Object runTask(ResultCompleter completer) {
        switch (this.kind) {
            case 1: {
                DefaultSurfaceProcessor pipelineState = (DefaultSurfaceProcessor) this.target;
                pipelineState.getClass();
                Map emptyMap = Collections.EMPTY_MAP;
                DynamicRange config = (DynamicRange) this.payload;
                // The completer travels inside the scheduled BackgroundTask, so the future
                // resolves when that task runs rather than here.
                pipelineState.schedule(new BackgroundTask(pipelineState, config, completer), new CapturePipelineTask(3));
                return "Init GlRenderer";
            }
            case 3: {
                DualSurfaceProcessor cameraRenderer = (DualSurfaceProcessor) this.target;
                cameraRenderer.getClass();
                Map emptyMap2 = Collections.EMPTY_MAP;
                DynamicRange config = (DynamicRange) this.payload;
                cameraRenderer.schedule(new BackgroundTask(cameraRenderer, config, completer), new CapturePipelineTask(3));
                return "Init GlRenderer";
            }
            case 6: {
                ((VideoCapture) this.target).getClass();
                // The completer's hash code tags the session config and also appears in the
                // returned label. A hash of 0x1a2b, for example, yields
                // "androidx.camera.video.VideoCapture.streamUpdate[0x1a2b]".
                Integer num = completer.hashCode();
                SessionConfig.Builder videoStreamHolder = (SessionConfig.Builder) this.payload;
                videoStreamHolder.addTag("androidx.camera.video.VideoCapture.streamUpdate", num);
                // The AtomicBoolean is shared between the repeating capture listener and the
                // BackgroundTask of kind 16. That task runs on the background executor once the
                // completer's future completes.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                StreamUpdateListener streamUpdateListener = new StreamUpdateListener(atomicBoolean, completer, videoStreamHolder);
                completer.addListener(new BackgroundTask(atomicBoolean, videoStreamHolder, streamUpdateListener, 16), CameraUiUtils.getBackgroundExecutor());
                videoStreamHolder.addRepeatingCameraCaptureCallback(streamUpdateListener);
                return String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", Integer.valueOf(completer.hashCode()));
            }
            case 7: {
                TextureViewImpl textureViewImpl = (TextureViewImpl) this.target;
                textureViewImpl.getClass();
                AppLogger.log("TextureViewImpl", "Surface set on Preview.");
                // Requires surfaceRequest to be set already; a null here throws a
                // NullPointerException on the next call.
                SurfaceProvisionRequest surfaceRequest = textureViewImpl.surfaceRequest;
                ThreadExecutor backgroundExecutor = CameraUiUtils.getBackgroundExecutor();
                // The CompleterAction of kind 4 acts as the request's result callback, so the
                // completer resolves when the surface request reports back.
                CompleterAction completerAction = new CompleterAction(completer, 4);
                Surface surface = (Surface) this.payload;
                surfaceRequest.provideSurface(surface, backgroundExecutor, completerAction);
                return "provideSurface[request=" + textureViewImpl.surfaceRequest + " surface=" + surface + "]";
            }
            case 8: {
                androidx.camera.lifecycle.d_2 provider = (androidx.camera.lifecycle.d_2) this.target;
                CameraX contextHolder = (CameraX) this.payload;
                Checks.checkParameter(provider, "this$0");
                // Locks on provider.a, so concurrent initialisations on the same provider build
                // their chains one at a time.
                synchronized (provider.a) {
                    W1.a_2 chainableFuture = l_2.f(FutureEmpty.EMPTY);
                    androidx.camera.lifecycle.c_2 initStep = new androidx.camera.lifecycle.c_2(contextHolder, 1);
                    CallbackDispatcher dispatcher = new CallbackDispatcher(initStep, 15);
                    ThreadExecutor executor = CameraUiUtils.getBackgroundExecutor();
                    chainableFuture.getClass();
                    // The chain starts from FutureEmpty.EMPTY, runs the CallbackDispatcher step on
                    // the background executor, and lets SaveCallback of kind 26 resolve the
                    // completer with the result.
                    FutureUtils.addCallback(FutureUtils.transformAsync(chainableFuture, dispatcher, executor), new SaveCallback(26, completer, contextHolder), CameraUiUtils.getBackgroundExecutor());
                }
                return "ProcessCameraProvider-initializeCameraX";
            }
            case 10: {
                ScreenFlashTask cameraSessionHolder = (ScreenFlashTask) this.target;
                cameraSessionHolder.getClass();
                MainThreadExecutor mainThreadExecutor = CameraUiUtils.getMainThreadExecutor();
                AtomicReference reference = (AtomicReference) this.payload;
                // The flash-start work runs on the main thread, and the completer and reference
                // are handed to it.
                mainThreadExecutor.execute(new BackgroundTask(cameraSessionHolder, reference, completer, 29));
                return "OnScreenFlashStart";
            }
            case 14: {
                CameraX contextHolder = (CameraX) this.target;
                contextHolder.getClass();
                // The start time is taken before posting, so the init task receives the moment the
                // request began.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                Context context = (Context) this.payload;
                Executor executor = contextHolder.executor;
                // The CameraX executor both runs the task and is passed into it.
                executor.execute(new ContextInitTask(contextHolder, context, executor, 1, completer, elapsedRealtime));
                return "CameraX initInternal";
            }
            default: {
                SurfaceProvisionRequest surfaceRequest = (SurfaceProvisionRequest) this.target;
                surfaceRequest.getClass();
                ((AtomicReference) this.payload).set(completer);
                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
            }
        }
    }

    @Override
    public ListenableFuture apply(Object o) {
        switch (this.kind) {
            case 5: {
                VirtualCameraControl saveCallback = (VirtualCameraControl) this.target;
                saveCallback.getClass();
                ArrayList entries = (ArrayList) this.payload;
                // Only the first CaptureConfig is read, so the list must not be empty. A config
                // with no quality and a rotation of 90 gives PictureCapture(processor, 100, 90).
                ConfigSource configs = ((CaptureConfig) entries.get(0)).getImplementationOptions();
                OrderSelection qualityKey = CaptureConfig.OPTION_JPEG_QUALITY;
                // a missing option keeps the default value
                Object qualityValue = 100;
                // collectLatest signals a missing option by throwing IllegalArgumentException.
                try {
                    qualityValue = configs.collectLatest(qualityKey);
                } catch (IllegalArgumentException e) {
                }
                Integer quality = (Integer) qualityValue;
                Objects.requireNonNull(quality);
                int intValue = quality;
                ConfigSource configs2 = ((CaptureConfig) entries.get(0)).getImplementationOptions();
                OrderSelection rotationKey = CaptureConfig.OPTION_ROTATION;
                Object rotationValue = 0;
                try {
                    rotationValue = configs2.collectLatest(rotationKey);
                } catch (IllegalArgumentException e) {
                }
                Integer rotation = (Integer) rotationValue;
                Objects.requireNonNull(rotation);
                int intValue2 = rotation;
                // Reaches the processor node through the dispatcher's StreamSharing target; a null
                // node means the pipeline is not built yet.
                SurfaceProcessorNode previewStreamSpec = ((StreamSharing) ((CallbackDispatcher) saveCallback.encoders).target).pipelineTask;
                ListenableFuture result;
                if (previewStreamSpec != null) {
                    DefaultSurfaceProcessor pipelineState = (DefaultSurfaceProcessor) previewStreamSpec.target;
                    // PictureCapture receives the processor, the quality and the rotation taken
                    // from the first config.
                    result = FutureUtils.toListenable(CameraUiUtils.createListenableFuture(new PictureCapture(pipelineState, intValue, intValue2)));
                } else {
                    Exception exc = new Exception("Failed to take picture: pipeline is not ready.");
                    // Returns a failed future instead of throwing, so callers see the error
                    // through the future.
                    result = new FutureEmpty(exc, 1);
                }
                return result;
            }
            case 9: {
                CameraSession cameraSession = (CameraSession) this.target;
                // Releases the session, then the releaser, and then returns the session's release
                // future for callers to wait on.
                cameraSession.release();
                ((CameraReleaser) this.payload).release();
                return cameraSession.getReleaseFuture();
            }
            case 11: {
                ScreenFlashTask cameraSessionHolder = (ScreenFlashTask) this.target;
                cameraSessionHolder.getClass();
                // Three seconds, which is 3000 ms, is the TimedCompletion limit for the given
                // future on the session holder's executor.
                long timeoutMillis = TimeUnit.SECONDS.toMillis(3L);
                SettableResult future = (SettableResult) this.payload;
                Executor executor = cameraSessionHolder.executor;
                return CameraUiUtils.createListenableFuture(new TimedCompletion(future, executor, timeoutMillis, 1));
            }
            default: {
                // The input is the list of surfaces that were fetched. An empty list fails with
                // IllegalArgumentException.
                List list = (List) o;
                SynchronizedCaptureSessionBaseImpl syncCaptureSession = (SynchronizedCaptureSessionBaseImpl) this.target;
                syncCaptureSession.getClass();
                AppLogger.log("SyncCaptureSessionBase", "[" + syncCaptureSession + "] getSurface done with results: " + list);
                if (list.isEmpty()) {
                    return new FutureEmpty(new IllegalArgumentException("Unable to open capture session without surfaces"), 1);
                }
                if (list.contains(null)) {
                    // Only the first null is reported. Its index picks the matching
                    // DeferrableSurface from payload, so results [s0, null, s2] report
                    // payload.get(1).
                    int indexOf = list.indexOf(null);
                    DeferrableSurface cameraInfoHolder = (DeferrableSurface) ((ArrayList) this.payload).get(indexOf);
                    return new FutureEmpty(new SurfaceClosedException("Surface closed", cameraInfoHolder), 1);
                }
                // Every surface is present, so the same list passes on as an immediate future.
                return FutureUtils.immediateFuture(list);
            }
        }
    }

    @Override
    public void onTransformationInfoUpdate(TransformationInfo info) {
        // Runs on every transformation update, so the renderer's input format follows the latest
        // info.
        DefaultSurfaceProcessor pipelineState = (DefaultSurfaceProcessor) this.target;
        pipelineState.getClass();
        InputFormat colorMode = InputFormat.DEFAULT;
        // YUV is chosen only for a 10-bit HDR range with a camera transform. Otherwise the mode
        // stays DEFAULT.
        if (((SurfaceRequest) this.payload).getDynamicRange().is10BitHdr() && info.hasCameraTransform()) {
            colorMode = InputFormat.YUV;
        }
        OpenGlRenderer renderState = pipelineState.renderState;
        renderState.setInputFormat(colorMode);
    }

    @Override
    public void onResult(CapturedImage image) {
        switch (this.kind) {
            case 15: {
                ImageResult imageResult = (ImageResult) this.target;
                imageResult.getClass();
                ((ResultCallback) this.payload).onResult(imageResult);
                return;
            }
            default: {
                FileSource fileSource = (FileSource) this.target;
                fileSource.getClass();
                ((ResultCallback) this.payload).onResult(fileSource);
                return;
            }
        }
    }
}
