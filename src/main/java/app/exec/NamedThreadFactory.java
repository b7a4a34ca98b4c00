/*
 * Creates new threads with default priority and names each one from a counter that belongs to this
 * factory instance.
 */
package app.exec;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * camera-core's IoExecutor thread factory: numbered "CameraX-camerax_io_N" threads. Kind 0 serves
 * PoolExecutor, kind 1 PoolHandlerExecutor; both name their threads the same way.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger threadId = new AtomicInteger(0);

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // The counter starts at 0 and is atomic, so concurrent calls still get distinct names: the
        // first thread ends in _0 and the next in _1. Locale.US keeps the digits ASCII.
        thread.setName(String.format(Locale.US, "CameraX-camerax_io_%d", threadId.getAndIncrement()));
        return thread;
    }
}
