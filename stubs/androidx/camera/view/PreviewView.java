// Stand-in for CameraX (not served): androidx.camera.view.PreviewView, a FrameLayout that shows the stand-in camera's
// test pattern (as a bitmap in an ImageView child) while a Preview using its surface provider runs.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.PreviewFrameSink;
import androidx.camera.core.impl.TestPatternFrame;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    public enum ScaleType {
        FILL_START,
        FILL_CENTER,
        FILL_END,
        FIT_START,
        FIT_CENTER,
        FIT_END
    }

    private final ImageView frameView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private volatile Bitmap lastFrame;

    private final PreviewFrameSink surfaceProvider = new PreviewFrameSink() {
        @Override
        public void onSurfaceRequested(SurfaceRequest request) {
            // Declines every request and takes frames through showFrame instead; PreviewView
            // answers with a SurfaceView or TextureView surface.
            request.willNotProvideSurface();
        }

        @Override
        public void showFrame(TestPatternFrame frame) {
            Bitmap bitmap = frame.toBitmap(1);
            mainHandler.post(() -> {
                lastFrame = bitmap;
                frameView.setImageBitmap(bitmap);
            });
        }
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public void setImplementationMode(ImplementationMode mode) {
        // Nothing here reads the mode, while PreviewView uses it to choose the view for the next
        // surface request.
        this.implementationMode = mode;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        // FILL_START and FILL_END crop centred and FIT_START and FIT_END fit centred, whereas
        // PreviewView aligns these to the start or end.
        frameView.setScaleType(scaleType == ScaleType.FILL_START || scaleType == ScaleType.FILL_CENTER
                || scaleType == ScaleType.FILL_END ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /** The last frame shown, or null before the preview ran. */
    public Bitmap getBitmap() {
        return lastFrame;
    }

    // The internals app.camera.TaggedHandler's copy of PreviewView's surface provider
    // reads: b the implementation mode, c the implementation, d its view, e the preview
    // transformation, g the stream-state live data, h the active stream-state observer, i the
    // metering-point factory, j the current camera info. The stand-in's own provider above does
    // not use them.
    public ImplementationMode b = ImplementationMode.PERFORMANCE;
    public preview.ViewImplementation c;
    public android.view.View d;
    public Object e;
    public Object g;
    public final java.util.concurrent.atomic.AtomicReference<Object> h = new java.util.concurrent.atomic.AtomicReference<>();
    public final preview.ViewportHolder i = new preview.ViewportHolder();
    public Object j;

    /** shouldUseTextureView: COMPATIBLE mode asks for a TextureView. */
    public static boolean b(app.imageanalysis.SurfaceRequest request, ImplementationMode mode) {
        // The request is ignored, while PreviewView also weighs the request and the device.
        return mode == ImplementationMode.COMPATIBLE;
    }
}
