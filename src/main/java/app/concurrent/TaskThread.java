/*
 * A Thread whose run invokes the stored block once and discards its result; the caller must start
 * the thread.
 */
package app.concurrent;

/** kotlin.concurrent.thread's Thread: runs the Function0 it is given. */
public final class TaskThread extends Thread {
    public final kotlin.jvm.functions.Function0<?> block;

    public TaskThread(kotlin.jvm.functions.Function0<?> block) {
        this.block = block;
    }

    @Override
    public void run() {
        block.invoke();
    }
}
