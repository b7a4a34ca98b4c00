/*
 * Runs the wrapped task directly on whichever thread calls run and adds no handling, so the task's
 * exceptions reach the executor unchanged.
 */
package app.exec;

/**
 * Wraps one task and runs it. Kind 0 is SequentialExecutor's per-submission wrapper (its own
 * instance, so a rejected submission can be taken back out of the queue); kind 1 is PoolExecutor's
 * wrapper.
 */
public final class SerialTask implements Runnable {
    public final Runnable task;
    public final int kind;

    public SerialTask(Runnable task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        task.run();
    }
}
