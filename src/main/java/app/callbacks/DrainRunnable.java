/*
 * run branches on kind: 2 drains a SerialExecutor's queue on the current thread, 4 calls clear,
 * and every other kind hides a view of an Activity. The worker and SerialExecutor share tasks as
 * the lock guarding state and runSequence, and this code changes both only while holding it.
 */
package app.callbacks;

import android.util.Log;
import android.view.View;

import android.app.Activity;

import com.miriza.sellerhelper.R;

import app.exec.SerialExecutor;

/**
 * One runnable class for three call sites; kind fixes the target:
 * 2 SerialExecutor's queue worker (camera-core SequentialExecutor.QueueWorker): runs the queued
 *   tasks one after another; states 1 idle, 2 queuing, 3 queued, 4 running;
 * 4 CombinedFuture's clean-up once it is done (camera-core ListFuture): drops values and futures;
 * 6 BuiltInCameraActivity: hides the status hint.
 */
public final class DrainRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DrainRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                SerialExecutor executor = (SerialExecutor) target;
                try {
                    workOnQueue(executor);
                } catch (Error e) {
                    // If an Error escapes, state is reset to idle under the lock before
                    // rethrowing, so the executor is not left marked as running.
                    synchronized (executor.tasks) {
                        executor.state = 1;
                    }
                    throw e;
                }
                return;
            case 4:
                ((Clearable) target).clear();
                return;
            default:
                // BuiltInCameraActivity.statusHint
                View hint = ((Activity) target).findViewById(R.id.builtinStatusHint);
                if (hint != null) {
                    hint.setVisibility(View.GONE);
                }
        }
    }

    private static void workOnQueue(SerialExecutor executor) {
        boolean interruptedDuringTask = false;
        boolean hasSetRunning = false;
        try {
            while (true) {
                Runnable task;
                synchronized (executor.tasks) {
                    if (!hasSetRunning) {
                        // Another worker already drains the queue.
                        if (executor.state == 4) {
                            return;
                        }
                        // runSequence rises once per drain, when this worker takes over.
                        executor.runSequence++;
                        executor.state = 4;
                        hasSetRunning = true;
                    }
                    task = (Runnable) executor.tasks.poll();
                    // An empty queue ends the drain and marks the executor idle in one locked
                    // step, so checking for work and going idle happen together.
                    if (task == null) {
                        executor.state = 1;
                        return;
                    }
                }
                // The interrupt flag is cleared before each task so it does not reach the next
                // one; it is remembered and restored in finally.
                interruptedDuringTask |= Thread.interrupted();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e("SequentialExecutor", "Exception while executing runnable " + task, e);
                }
            }
        } finally {
            if (interruptedDuringTask) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
