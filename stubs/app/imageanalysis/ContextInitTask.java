// Stand-in for CameraX's CameraX.initInternal lambda, () -> initAndRetryRecursively(...): one
// initialisation attempt on the camera executor; the stand-in CameraX has nothing to set up, so the
// first attempt succeeds.
package app.imageanalysis;

import android.content.Context;

import androidx.camera.core.CameraX;

import java.util.concurrent.Executor;

import app.completer.Completer;

public class ContextInitTask implements Runnable {
    public final CameraX cameraX;
    public final Context context;
    public final Executor executor;
    public final int attemptCount;
    public final Completer completer;
    public final long startMs;

    public ContextInitTask(CameraX cameraX, Context context, Executor executor, int attemptCount, Completer completer, long startMs) {
        this.cameraX = cameraX;
        this.context = context;
        this.executor = executor;
        this.attemptCount = attemptCount;
        this.completer = completer;
        this.startMs = startMs;
    }

    @Override
    public void run() {
        // Completes at once and reads no other field, while CameraX sets up its camera factory and
        // retries failed attempts.
        completer.set(null);
    }
}
