/*
 * Runs a task according to mode. Mode 0 runs it inline on the caller's thread, mode 1 starts a new
 * thread for each task, and any other value posts it to the main looper through a new Handler.
 */
package app.exec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class ThreadExecutor implements Executor {
    public static volatile ThreadExecutor instance;
    public final int mode;

    public ThreadExecutor(int mode) {
        this.mode = mode;
    }

    public void execute(Runnable r) {
        switch (mode) {
            case 0:
                r.run();
                break;
            case 1:
                Thread t = new Thread(r);
                t.start();
                break;
            default:
                new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
