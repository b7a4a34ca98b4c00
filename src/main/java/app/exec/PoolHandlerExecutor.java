/*
 * Sends each task either to a fixed two-thread pool it creates or to an Android Handler. Which
 * constructor ran decides the mode, and execute casts target back to match that mode.
 */
package app.exec;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class PoolHandlerExecutor implements Executor {
    public static volatile PoolHandlerExecutor instance;
    /**
     * Holds the ExecutorService when mode is 0 and the Handler when mode is 1, so its meaning
     * depends entirely on mode.
     */
    public final Object target;
    public final int mode;

    public PoolHandlerExecutor() {
        this.target = Executors.newFixedThreadPool(2, new NamedThreadFactory(1));
        mode = 0;
    }

    public PoolHandlerExecutor(Handler handler) {
        target = handler;
        mode = 1;
    }

    public void execute(Runnable r) {
        switch (mode) {
            case 0:
                ((ExecutorService) this.target).execute(r);
                break;
            default:
                // The Executor contract asks for a NullPointerException on a null command, so the
                // handler path checks for null before posting.
                if (r == null) {
                    throw new NullPointerException("runnable must not be null");
                }
                Handler handler = (Handler) this.target;
                // Handler.post returns false when the message cannot be queued, usually because
                // the looper is exiting; this is turned into the standard executor rejection.
                if (!handler.post(r)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
        }
    }
}
