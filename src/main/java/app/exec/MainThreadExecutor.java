/*
 * Adapts a Handler to Executor by posting each command to the queue of the handler's looper.
 */
package app.exec;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Runs tasks on the looper of its handler (the main thread for CameraUiUtils.getMainThreadExecutor). */
public final class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post returns false once the looper is quitting, so the command fails loudly here instead
        // of being dropped without notice.
        if (!handler.post(command)) {
            throw new java.util.concurrent.RejectedExecutionException(handler + " is shutting down");
        }
    }
}
