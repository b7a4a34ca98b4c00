// Stand-in for CameraX (not served): androidx.camera.core.internal.CameraUseCaseAdapter, the use cases bound to one
// camera; field p is its camera info (the bind code reads LifecycleCamera.c.p).
package androidx.camera.core.internal;

import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TestPatternCamera;

import java.util.ArrayList;
import java.util.List;

import A.g0_2;

/**
 * This stub keeps a plain list: addUseCases and removeUseCases only skip duplicates or absent
 * entries and return what changed, while CameraX's adapter also checks stream combinations and
 * attaches the use cases to the camera.
 */
public final class CameraUseCaseAdapter {
    public final g0_2 p;
    public final TestPatternCamera device;
    private final List<UseCase> useCases = new ArrayList<>();

    public CameraUseCaseAdapter(TestPatternCamera device) {
        this.device = device;
        this.p = new g0_2(device);
    }

    public synchronized List<UseCase> getUseCases() {
        return new ArrayList<>(useCases);
    }

    synchronized boolean add(UseCase useCase) {
        if (useCases.contains(useCase)) {
            return false;
        }
        useCases.add(useCase);
        return true;
    }

    synchronized boolean remove(UseCase useCase) {
        return useCases.remove(useCase);
    }

    /** Adds use cases (those not yet here); returns the ones added. */
    public List<UseCase> addUseCases(List<UseCase> toAdd) {
        List<UseCase> added = new ArrayList<>();
        for (UseCase u : toAdd) {
            if (add(u)) {
                added.add(u);
            }
        }
        return added;
    }

    /** Removes use cases; returns the ones that were here. */
    public List<UseCase> removeUseCases(List<UseCase> toRemove) {
        List<UseCase> removed = new ArrayList<>();
        for (UseCase u : toRemove) {
            if (remove(u)) {
                removed.add(u);
            }
        }
        return removed;
    }
}
