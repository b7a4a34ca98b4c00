/*
 * Runs after the provider future completes: it reads the result, stores it on the fragment and
 * binds the use cases when the tab still needs them. kind and context are stored, but run reads
 * neither, so every instance behaves the same way.
 */
package app.camera;

import android.content.Context;

import androidx.camera.lifecycle.d_2;

import java.util.concurrent.Future;

import app.crash.Logger;
import app.galneto.UsbCameraFragment;

/**
 * Listener on the camera provider future. Kind 3: the phone camera was chosen in the camera tab;
 * once the provider is ready (on the main executor) it is kept on the fragment and the use cases
 * are bound, unless the tab left built-in mode or lost its view meanwhile.
 */
public final class RunnableDispatcher implements Runnable {
    private final Object target;
    private final Future<?> future;
    private final Context context;
    private final int kind;

    public RunnableDispatcher(Object target, Future<?> future, Context context, int kind) {
        this.target = target;
        this.future = future;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        UsbCameraFragment fragment = (UsbCameraFragment) target;
        d_2 provider;
        try {
            // Any failure to get the provider, interruption included, is reported by a log line
            // and a toast, and then nothing is stored.
            provider = (d_2) future.get();
        } catch (Exception e) {
            Logger.d("CAM", "UsbCameraFragment.openCamera", "相机服务初始化失败: " + e.getMessage());
            fragment.showToast(1, "无法打开手机相机：" + e.getMessage());
            return;
        }
        // The provider is stored before the checks, so the fragment keeps it even when binding is
        // skipped.
        fragment.cameraProvider = provider;
        if (fragment.binding == null || fragment.cameraMode != app.galneto.ConnectionMode.BUILTIN) {
            return;
        }
        // The false flag is passed to bindUseCases unchanged.
        fragment.bindUseCases(provider, false);
    }
}
