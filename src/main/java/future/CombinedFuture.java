/*
 * Joins a list of futures into one future whose value is the list of their results, kept in input
 * order. The constructor sizes values to match, counts outstanding inputs in remaining, and
 * attaches a PendingAction carrying its index to each input on the given executor. The combined
 * outcome is read from delegate. Cancelling cancels each input and then delegate, and the blocking
 * get waits on inputs one by one before returning delegate's list. Once clear has dropped both
 * lists, cancel and get skip the inputs.
 */
package future;

import app.camera.TaggedHandler;

import app.camera.util.CameraUiUtils;

import app.callbacks.DrainRunnable;

import app.exec.ThreadExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class CombinedFuture implements W1.a_2, app.callbacks.Clearable {
    public final e0.l_2 delegate;
    public ArrayList futures;
    public e0.i_2 callback;
    public ArrayList values;
    /**
     * When true, the blocking get stops waiting on inputs after the first one that fails.
     */
    public final boolean failFast;
    public final AtomicInteger remaining;

    public CombinedFuture(ArrayList futures, boolean failFast, ThreadExecutor executor) {
        this.futures = futures;
        this.values = new ArrayList(futures.size());
        this.failFast = failFast;
        this.remaining = new AtomicInteger(futures.size());
        this.delegate = CameraUiUtils.createListenableFuture(new TaggedHandler(this, 7));
        a(new DrainRunnable(this, 4), CameraUiUtils.getBackgroundExecutor());
        // With no inputs, the result is completed at once with an empty copy of values, and no
        // input listeners are attached.
        if (this.futures.isEmpty()) {
            this.callback.b(new ArrayList(this.values));
            return;
        }
        // Every slot from 0 to n-1 holds null before any listener is attached, so each index
        // handed to a PendingAction already exists in values.
        for (int i = 0; i < this.futures.size(); i++) {
            this.values.add(null);
        }
        List list = this.futures;
        for (int i = 0; i < list.size(); i++) {
            W1.a_2 future = (W1.a_2) list.get(i);
            future.a(new PendingAction(this, i, future), executor);
        }
    }

    /** Once done, the inputs and values are dropped (DrainRunnable kind 4). */
    @Override // app.callbacks.Clearable
    public final void clear() {
        this.values = null;
        this.futures = null;
    }

    @Override // W1.a_2
    public final void a(Runnable runnable, Executor executor) {
        this.delegate.b.a(runnable, executor);
    }

    @Override // java.util.concurrent.Future
    public final boolean cancel(boolean mayInterruptIfRunning) {
        List list = this.futures;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((W1.a_2) it.next()).cancel(mayInterruptIfRunning);
            }
        }
        return this.delegate.cancel(mayInterruptIfRunning);
    }

    @Override // java.util.concurrent.Future
    public final Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, java.util.concurrent.ExecutionException, TimeoutException {
        return (List) this.delegate.b.get(timeout, timeUnit);
    }

    @Override // java.util.concurrent.Future
    public final boolean isCancelled() {
        return this.delegate.isCancelled();
    }

    @Override // java.util.concurrent.Future
    public final boolean isDone() {
        return this.delegate.b.isDone();
    }

    @Override // java.util.concurrent.Future
    public final Object get() throws InterruptedException, ExecutionException {
        List list = this.futures;
        // This is skipped once clear has run or the result is already done; otherwise each input
        // is awaited in list order.
        if (list != null && !isDone()) {
            Iterator it = list.iterator();
            outer:
            while (it.hasNext()) {
                W1.a_2 future = (W1.a_2) it.next();
                while (!future.isDone()) {
                    try {
                        future.get();
                    } catch (InterruptedException | Error e) {
                        throw e;
                    } catch (Throwable failure) {
                        if (this.failFast) {
                            break outer;
                        }
                    }
                }
            }
        }
        return (List) this.delegate.b.get();
    }
}
