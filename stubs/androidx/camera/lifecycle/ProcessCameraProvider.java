// Stand-in for CameraX (not served): androidx.camera.lifecycle.ProcessCameraProvider. getInstance completes at once;
// a back and a front camera exist; bound use cases get frames while their lifecycle is started.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike CameraX's provider, this stub never checks for the main thread in bind or unbind, picks
 * the back camera when the selector names no lens, and replaces the surface-combination check with
 * a count, in which use cases already bound are not counted again: with maxStreams 3 and two
 * bound, binding two new ones throws, while rebinding the two bound ones plus one new one passes.
 */
public class ProcessCameraProvider {
    private final List<LifecycleCamera> cameras = new ArrayList<>();
    private volatile Context context;

    protected ProcessCameraProvider() {
    }

    /** The process-wide provider (it is a d_2, the name most of the tree holds it under). */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        d_2 provider = d_2.g;
        if (context != null) {
            ((ProcessCameraProvider) provider).context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(provider);
        return future;
    }

    /** Binds the use cases to the camera the selector picks, running them while the owner is started. */
    public LifecycleCamera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        int lens = cameraSelector.getLensFacing() == null ? CameraSelector.LENS_FACING_BACK : cameraSelector.getLensFacing();
        if (!TestPatternCamera.has(lens)) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        TestPatternCamera device = TestPatternCamera.forLens(lens);
        List<UseCase> list = Arrays.asList(useCases);
        LifecycleCamera target = null;
        synchronized (cameras) {
            for (LifecycleCamera camera : cameras) {
                for (UseCase u : list) {
                    if (camera.isBound(u) && (camera.getLifecycleOwner() != lifecycleOwner || camera.c.device != device)) {
                        throw new IllegalStateException("Use case " + u + " already bound to a different lifecycle.");
                    }
                }
                if (camera.getLifecycleOwner() == lifecycleOwner && camera.c.device == device) {
                    target = camera;
                }
            }
            if (target == null) {
                target = new LifecycleCamera(this, lifecycleOwner, device);
                cameras.add(target);
            }
        }
        int streams = list.size();
        for (UseCase u : list) {
            if (target.isBound(u)) {
                streams--;
            }
        }
        if (target.getUseCases().size() + streams > device.maxStreams) {
            throw new IllegalArgumentException("No supported surface combination is found for camera device - Id : "
                    + (lens == CameraSelector.LENS_FACING_BACK ? 0 : 1) + ".  May be attempting to bind too many use cases.");
        }
        target.bind(list);
        return target;
    }

    public boolean isBound(UseCase useCase) {
        synchronized (cameras) {
            for (LifecycleCamera camera : cameras) {
                if (camera.isBound(useCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void unbind(UseCase... useCases) {
        List<UseCase> list = Arrays.asList(useCases);
        for (LifecycleCamera camera : snapshot()) {
            camera.unbind(list);
        }
    }

    public void unbindAll() {
        for (LifecycleCamera camera : snapshot()) {
            camera.unbindAll();
        }
    }

    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        Integer lens = cameraSelector.getLensFacing();
        return lens == null || TestPatternCamera.has(lens);
    }

    private List<LifecycleCamera> snapshot() {
        synchronized (cameras) {
            return new ArrayList<>(cameras);
        }
    }

    void forget(LifecycleCamera camera) {
        synchronized (cameras) {
            cameras.remove(camera);
        }
    }
}
