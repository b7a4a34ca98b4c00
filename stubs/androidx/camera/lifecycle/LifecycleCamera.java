// Stand-in for CameraX (not served): androidx.camera.lifecycle.LifecycleCamera. Its use cases run (get frames)
// while its lifecycle is started and are unbound when it is destroyed; field c is its CameraUseCaseAdapter.
package androidx.camera.lifecycle;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.internal.CameraUseCaseAdapter;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Collections;
import java.util.List;

/**
 * Start and stop only flip active and tell each use case here, while CameraX's camera attaches its
 * use cases to the device on start and detaches them on stop.
 */
public final class LifecycleCamera implements Camera, LifecycleEventObserver {
    public final CameraUseCaseAdapter c;
    private final LifecycleOwner owner;
    private final ProcessCameraProvider provider;
    private volatile boolean active;

    LifecycleCamera(ProcessCameraProvider provider, LifecycleOwner owner, TestPatternCamera device) {
        this.provider = provider;
        this.owner = owner;
        this.c = new CameraUseCaseAdapter(device);
        this.active = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        owner.getLifecycle().addObserver(this);
    }

    public LifecycleOwner getLifecycleOwner() {
        return owner;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return c.p;
    }

    public List<UseCase> getUseCases() {
        return Collections.unmodifiableList(c.getUseCases());
    }

    public boolean isBound(UseCase useCase) {
        return c.getUseCases().contains(useCase);
    }

    public boolean isActive() {
        return active;
    }

    void bind(List<UseCase> useCases) {
        for (UseCase u : c.addUseCases(useCases)) {
            u.onBind(this, c.device);
            if (active) {
                u.onActive(true);
            }
        }
    }

    void unbind(List<UseCase> useCases) {
        for (UseCase u : c.removeUseCases(useCases)) {
            u.onUnbind();
        }
    }

    void unbindAll() {
        unbind(c.getUseCases());
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_START:
                setActive(true);
                break;
            case ON_STOP:
                setActive(false);
                break;
            case ON_DESTROY:
                unbindAll();
                source.getLifecycle().removeObserver(this);
                provider.forget(this);
                break;
            default:
                break;
        }
    }

    private void setActive(boolean nowActive) {
        if (active == nowActive) {
            return;
        }
        active = nowActive;
        for (UseCase u : c.getUseCases()) {
            u.onActive(nowActive);
        }
    }
}
