/*
 * Runs each task on an ExecutorService: either a fixed two-thread pool it builds itself, or a pool
 * passed in. With a supplied pool, each task is first wrapped in a SerialTask with code 1 before
 * it is handed over.
 */
package app.exec;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PoolExecutor implements Executor {
    public static volatile PoolExecutor instance;
    public final ExecutorService pool;
    public final int mode;

    public PoolExecutor() {
        mode = 0;
        pool = Executors.newFixedThreadPool(2, new NamedThreadFactory(0));
    }

    public PoolExecutor(ExecutorService pool) {
        mode = 1;
        this.pool = pool;
    }

    public void execute(Runnable r) {
        switch(mode){
            case 0:
                pool.execute(r);
                break;
            default:
                pool.execute(new SerialTask(r, 1));
        }
    }
}
