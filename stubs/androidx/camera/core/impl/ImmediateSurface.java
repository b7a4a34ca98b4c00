// Stand-in for CameraX's androidx.camera.core.impl.ImmediateSurface: a DeferrableSurface whose
// surface is there from the start.
package androidx.camera.core.impl;

import android.util.Size;
import android.view.Surface;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class ImmediateSurface extends DeferrableSurface {
    private final Surface surface;

    public ImmediateSurface(Surface surface, Size size, int format) {
        super(size, format);
        this.surface = surface;
    }

    @Override
    protected ListenableFuture<Surface> provideSurface() {
        ResolvableFuture<Surface> future = ResolvableFuture.create();
        future.set(surface);
        return future;
    }
}
