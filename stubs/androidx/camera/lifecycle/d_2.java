// Stand-in for CameraX (not served): androidx.camera.lifecycle.ProcessCameraProvider under its short name
// (g = the instance, a = its lock, b = its initialisation future; g() = unbindAll, f() = hasCamera).
package androidx.camera.lifecycle;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class d_2 extends ProcessCameraProvider {
    public static final d_2 g = new d_2();

    public final Object a = new Object();
    /** Already complete: the stand-in needs no start-up. */
    public ListenableFuture<Void> b;

    protected d_2() {
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        b = done;
    }

    /** unbindAll() */
    public void g() {
        unbindAll();
    }

    /** hasCamera(selector) */
    public boolean f(CameraSelector selector) throws CameraInfoUnavailableException {
        return hasCamera(selector);
    }
}
