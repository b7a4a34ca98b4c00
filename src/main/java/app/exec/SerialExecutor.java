/*
 * Queues tasks under the tasks lock and submits one shared drain runnable to a delegate executor,
 * tracking progress in an int state. When state is 3 or 4, execute only queues the raw command and
 * returns. Otherwise it queues a SerialTask, sets state 2, and submits drainTask.
 */
package app.exec;

import app.callbacks.DrainRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class SerialExecutor implements Executor {
    public final Executor delegate;
    public final ArrayDeque tasks = new ArrayDeque();
    public int state = 1;
    public long runSequence = 0;
    public final DrainRunnable drainTask = new DrainRunnable(this, 2);

    public SerialExecutor(Executor delegate) {
        // getClass() throws NullPointerException on a null delegate, so a null is rejected at
        // construction.
        delegate.getClass();
        this.delegate = delegate;
    }

    public void execute(Runnable command) {
        long oldRunSequence;
        SerialTask task;
        command.getClass();
        synchronized (tasks) {
            int code = state;
            if (code != 4 && code != 3) {
                oldRunSequence = runSequence;
                task = new SerialTask(command, 0);
                tasks.add(task);
                state = 2;
            } else {
                tasks.add(command);
                return;
            }
        }
        try {
            delegate.execute(drainTask);
        } catch (RuntimeException | Error t) {
            synchronized (tasks) {
                // Removal is tried only while state is 1 or 2. A throwable is rethrown unless it
                // is a RejectedExecutionException and nothing was removed, in which case it is
                // swallowed.
                boolean removed = ((state == 1 || state == 2) && tasks.removeLastOccurrence(task));
                if (!(t instanceof RejectedExecutionException) || removed) {
                    throw t;
                }
                return;
            }
        }
        if (state != 2) {
            return;
        }
        synchronized (tasks) {
            // State 2 becomes 3 only if runSequence still equals the value read before submission.
            if (runSequence == oldRunSequence && state == 2) {
                state = 3;
            }
        }
    }
}
