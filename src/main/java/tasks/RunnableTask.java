/*
 * Carries a handler and its argument so that a surface request can be replayed later, on whichever
 * thread runs the task.
 */
package tasks;

import app.camera.TaggedHandler;
import app.imageanalysis.SurfaceRequest;

/** Kind 16: runs TaggedHandler.onSurfaceRequested again, on the thread it is posted to (main). */
public final class RunnableTask implements Runnable {
    public final int kind;
    public final TaggedHandler handler;
    public final Object argument;

    public RunnableTask(int kind, TaggedHandler handler, Object argument) {
        this.kind = kind;
        this.handler = handler;
        this.argument = argument;
    }

    @Override
    public void run() {
        // The argument must be a SurfaceRequest; any other type throws ClassCastException when the
        // task runs.
        handler.onSurfaceRequested((SurfaceRequest) argument);
    }
}
