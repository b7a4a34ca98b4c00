/*
 * Runs tasks either on a single-thread executor it creates or on a supplied Android Handler, with
 * the mode set by the constructor. On the default path, tasks run one at a time in submission
 * order, unlike the two-thread pool variants.
 */
package app.exec;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class SerialHandlerExecutor implements Executor {
    public static volatile SerialHandlerExecutor instance;
    /**
     * Holds the ExecutorService in mode 0 or the Handler in mode 1.
     */
    public final Object target;
    public final int mode;


    public SerialHandlerExecutor() {
        this.target = Executors.newSingleThreadExecutor(new SingleThreadFactory(0));
        mode = 0;
    }

    public SerialHandlerExecutor(Handler handler) {
        this.target = handler;
        mode = 1;
    }

    public void execute(Runnable r) {
        switch (mode) {
            case 0:
                ((ExecutorService) this.target).execute(r);
                break;
            default:
                if (r == null) {
                    throw new NullPointerException("runnable must not be null");
                }
                Handler handler = (Handler) this.target;
                // A false return from post means the message could not be queued, usually because
                // the looper is exiting; this is surfaced as RejectedExecutionException.
                if (!handler.post(r)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
        }
    }
}
