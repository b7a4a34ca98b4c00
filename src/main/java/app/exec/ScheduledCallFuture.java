/*
 * Adapts a Callable into a RunnableScheduledFuture, ordered by a wall-clock deadline and never
 * periodic. The constructor builds the backing future through q_2.t with a CompleterTask over this
 * object, the handler and the callable. get, isDone and cancel all delegate to that future. run
 * claims the completer held in the completer reference, if any, calls the callable, and passes the
 * result to b or the thrown exception to c.
 */
package app.exec;

import C.q_2;
import e0.i_2;
import e0.l_2;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class ScheduledCallFuture implements RunnableScheduledFuture {
    public final l_2 future;
    /**
     * Starts as null; because run empties it with getAndSet, each completer stored here is claimed
     * by at most one run call.
     */
    public final AtomicReference completer = new AtomicReference(null);
    public final long deadlineMillis;
    public final Callable callable;

    public ScheduledCallFuture(Handler handler, long deadlineMillis, Callable callable) {
        this.deadlineMillis = deadlineMillis;
        this.callable = callable;
        this.future = q_2.t(new CompleterTask(this, handler, callable, 1));
    }

    @Override
        public Object get() throws InterruptedException, ExecutionException {
            return this.future.b.get();
        }

    @Override public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return this.future.b.get(timeout, unit);
        }

    /**
     * Remaining time is the deadline minus the current wall-clock time, and it goes negative once
     * the deadline has passed; e.g. a deadline of 5000 with a current time of 4200 gives 800 ms.
     */
    @Override public long getDelay(TimeUnit unit) {
        return unit.convert(deadlineMillis - System.currentTimeMillis(),TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Object o) {
        Delayed that = (Delayed) o;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        return Long.compare(this.getDelay(timeUnit),that.getDelay(timeUnit));
    }

    @Override
    public boolean cancel(boolean z) {
        return this.future.cancel(z);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.b.isDone();
    }

    @Override public boolean isPeriodic() {
            return false;
        }

    @Override public void run() {
            // The atomic claim means a second run call finds null and skips the callable entirely.
            i_2 completer = (i_2)this.completer.getAndSet(null);
            if (completer != null) {
                try {
                    Object call = this.callable.call();
                    completer.b(call);
                } catch (Exception exc) {
                    completer.c(exc);
                }
            }
        }
}
