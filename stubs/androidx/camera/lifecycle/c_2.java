// Stand-in for CameraX (not served): the getInstance lambdas of androidx.camera.lifecycle.ProcessCameraProvider under
// their short name: kind 0 maps the finished start-up to the provider (for a context), kind 1 is the start-up step.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.concurrent.futures.ResolvableFuture;

public final class c_2 {
    public final Object a;
    public final int b;

    public c_2(Object arg, int kind) {
        this.a = arg;
        this.b = kind;
    }

    /** Kind 0: the provider (its context set); kind 1: a finished start-up future. */
    public Object apply(Object input) {
        if (b == 0) {
            ProcessCameraProvider.getInstance(a instanceof Context ? (Context) a : null);
            return d_2.g;
        }
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        return done;
    }
}
