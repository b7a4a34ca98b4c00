package app.camera2;

import app.camera.util.CameraUiUtils;

import listeners.PreviewCallback;

import events.EventListener;
import events.ListenerEvent;
import events.EventSource;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import androidx.camera.view.PreviewView;

import com.huawei.hms.network.embedded.f7;
import com.huawei.hms.network.embedded.q6;
import com.huawei.hms.network.embedded.t7;
import com.huawei.hms.network.embedded.v7;
import com.huawei.hms.network.embedded.x7;
import com.miriza.sellerhelper.MainActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import imaging.RequestInterceptor;
import imaging.ImageProxy;

import insets.InsetsSnapshot;
import insets.InsetsListener;

import network.DnsLookup;
import network.InterceptorChain;

/**
 * One class serves several callback interfaces; mode picks the branch taken in invoke and
 * onApplyWindowInsets.
 */
public final class MultiCallback implements RequestInterceptor, InsetsListener, PreviewCallback, ListenerEvent, f7, q6 {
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

    @Override // q6
    public t7 b(x7 request, v7 chain) {
        return InterceptorChain.proceed(request, chain);
    }

    @Override // events.ListenerEvent
    public void invoke(EventListener listener, EventSource source, boolean flag) {
        // Modes 4 to 7 each map to one listener method; any other mode, including 9, calls
        // onReset. The flag argument is not read.
        switch (this.mode) {
            case 4:
                listener.onSourceUpdated(source);
                return;
            case 5:
                listener.onSourceAdded(source);
                return;
            case 6:
                listener.onSourceRemoved(source);
                return;
            case 7:
                listener.onIdle();
                return;
            default:
                listener.onReset();
                return;
        }
    }

    @Override // com.huawei.hms.network.embedded.f7
    public List lookup(String host) {
        return DnsLookup.lookup(host);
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
                WeakReference reference = MainActivity.instanceRef;
                int bottom = windowInsets.impl.getInsets(2).bottom;
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
                return windowInsets;
        }
    }

    @Override // imaging.RequestInterceptor
    public void provideSurface(ImageProxy imageProxy) {
        // Sized to the requested resolution and detached from any GL context. The type-0
        // ActionCallback releases both surface and texture once the consumer is done with the
        // surface.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(imageProxy.resolution.getWidth(), imageProxy.resolution.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        imageProxy.deliverSurface(surface, CameraUiUtils.getBackgroundExecutor(), new ActionCallback(0, surface, surfaceTexture));
    }
}
