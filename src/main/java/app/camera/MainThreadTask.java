/*
 * Wraps a target and a kind into a Runnable. Its run method switches on the kind and casts the
 * target to the type that kind needs.
 */
package app.camera;

import android.view.View;
import app.databinding.CameraLayoutBinding;
import kotlin.jvm.functions.Function0;

/**
 * A piece of work posted to the main thread. The kind picks the job: 4 runs a Kotlin lambda
 * ({@code UvcEngine.runOnMainThread}), 9 ends the hint fade-out by hiding the hint view and
 * restoring its alpha for the next time it is shown.
 */
public final class MainThreadTask implements Runnable {
    private final Object target;
    private final int kind;

    public MainThreadTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((Function0<?>) target).invoke();
                return;
            case 9:
                View hint = ((CameraLayoutBinding) target).hintView;
                // GONE rather than INVISIBLE, so the hint also stops taking up layout space.
                hint.setVisibility(View.GONE);
                hint.setAlpha(1.0f);
                return;
            default:
                // Any other kind runs the target only when it is itself a Runnable, and otherwise
                // does nothing.
                if (target instanceof Runnable) {
                    ((Runnable) target).run();
                }
        }
    }
}
