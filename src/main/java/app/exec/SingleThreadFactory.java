/*
 * Gives every thread it creates maximum priority and the same fixed name, so threads from one
 * factory cannot be told apart by name.
 */
package app.exec;

import java.util.concurrent.ThreadFactory;

/** camera-core's HighPriorityExecutor thread factory (kind 0): one max-priority thread. */
public final class SingleThreadFactory implements ThreadFactory {
    public final int kind;

    public SingleThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("CameraX-camerax_high_priority");
        return thread;
    }
}
