// Stand-in for CameraX's androidx.camera.core.impl.DeferrableSurface: a surface handed to a capture
// session, whose termination future completes once it is closed.
package androidx.camera.core.impl;

import android.util.Size;
import android.view.Surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class DeferrableSurface {
    private final Object lock = new Object();
    private final Size prescribedSize;
    private final int prescribedStreamFormat;
    private final ListenableFuture<Void> terminationFuture;
    private CallbackToFutureAdapter.Completer<Void> terminationCompleter;
    private boolean closed;

    public DeferrableSurface(Size prescribedSize, int prescribedStreamFormat) {
        this.prescribedSize = prescribedSize;
        this.prescribedStreamFormat = prescribedStreamFormat;
        this.terminationFuture = CallbackToFutureAdapter.getFuture(completer -> {
            synchronized (lock) {
                terminationCompleter = completer;
            }
            return "DeferrableSurface-termination(" + this + ")";
        });
    }

    /** The surface this stands for. */
    protected abstract ListenableFuture<Surface> provideSurface();

    public final ListenableFuture<Surface> getSurface() {
        synchronized (lock) {
            if (closed) {
                ResolvableFuture<Surface> failed = ResolvableFuture.create();
                failed.setException(new SurfaceClosedException("DeferrableSurface already closed.", this));
                return failed;
            }
            return provideSurface();
        }
    }

    /** Closes the surface; as nothing else uses it here, it terminates at once. */
    public void close() {
        CallbackToFutureAdapter.Completer<Void> completer = null;
        synchronized (lock) {
            if (!closed) {
                closed = true;
                completer = terminationCompleter;
                terminationCompleter = null;
            }
        }
        if (completer != null) {
            completer.set(null);
        }
    }

    public ListenableFuture<Void> getTerminationFuture() {
        // A view whose cancel does not reach the termination future (Futures.nonCancellationPropagating).
        ResolvableFuture<Void> view = ResolvableFuture.create();
        view.setFuture(terminationFuture);
        return view;
    }

    public Size getPrescribedSize() {
        return prescribedSize;
    }

    public int getPrescribedStreamFormat() {
        return prescribedStreamFormat;
    }

    /** The surface was closed before it could be used. */
    public static final class SurfaceClosedException extends Exception {
        private final DeferrableSurface deferrableSurface;

        public SurfaceClosedException(String message, DeferrableSurface surface) {
            super(message);
            this.deferrableSurface = surface;
        }

        public DeferrableSurface getDeferrableSurface() {
            return deferrableSurface;
        }
    }
}
