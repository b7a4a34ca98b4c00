package app.camera2;

import android.view.View;

import androidx.camera.view.PreviewView;

import com.miriza.sellerhelper.MainActivity;

import java.lang.ref.WeakReference;

import insets.InsetsSnapshot;
import insets.InsetsListener;

/**
 * The insets listener (StatusFragment builds mode 1); mode picks the branch taken in
 * onApplyWindowInsets. The CameraX surface provider, HMS network and event-listener roles merged
 * under this name had no caller and were dropped.
 */
public final class MultiCallback implements InsetsListener {
    // Selects which of the implemented callbacks this instance performs.
    public final int mode;

    public MultiCallback(int mode) {
        this.mode = mode;
    }

    /**
     * The PreviewView is not kept; this only sets mode 9.
     */
    public MultiCallback(PreviewView previewView) {
        this.mode = 9;
    }

    @Override // insets.InsetsListener
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot windowInsets) {
        // Mode 1 copies the type-1 top inset into top padding; every other mode copies the type-2
        // bottom inset into bottom padding. The other sides keep their current padding, and the
        // insets are returned as they came.
        switch (this.mode) {
            case 1:
                int top = windowInsets.impl.getInsets(1).top;
                view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsets;
            default:
                WeakReference reference = MainActivity.activeInstance;
                int bottom = windowInsets.impl.getInsets(2).bottom;
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
                return windowInsets;
        }
    }

}
