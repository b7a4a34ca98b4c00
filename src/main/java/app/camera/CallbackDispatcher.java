/*
 * Adapts one wrapped object to whichever listener interface a caller registers it under. Each
 * callback casts the wrapped object to the type its role expects and forwards the call, so only
 * the method that matches the construction kind may ever be invoked. The constructor stores the
 * same object in both target and callback. The insets role is the exception: it pads the given
 * view itself and forwards nothing.
 */
package app.camera;

import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.scan.BarcodeResultMapper;
import app.scan.ScanTask;

/**
 * One listener class for several call sites; kind fixes which listener role it plays and what the
 * wrapped object is (target and callback are the same object):
 * 1 UvcEngine's own dispatcher (held, not called);
 * 3 ML Kit success → the BarcodeResultMapper;
 * 4 ML Kit failure → the ScanTask's handleError;
 * 5 BuiltInCameraActivity's insets listener: the system bars pad the root view;
 * 15 ProcessCameraProvider start-up step (androidx.camera.lifecycle.c_2) as an async function;
 * 29 the camera tab's analyzer, wrapped for the ImageAnalysis copy.
 */
public final class CallbackDispatcher implements OnSuccessListener<Object>, OnFailureListener,
        OnApplyWindowInsetsListener, ImageAnalysis.Analyzer {
    /**
     * Stored once and never read by any method of this class, so a mismatched kind only shows up
     * as a ClassCastException inside the method that gets called.
     */
    public final int kind;
    public final Object target;
    public final Object callback;

    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = target;
    }

    @Override
    public void onSuccess(Object result) {
        ((BarcodeResultMapper) callback).invoke(result);
    }

    @Override
    public void onFailure(Exception e) {
        ((ScanTask) callback).handleError(e);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Only the system-bar insets set the padding; display-cutout and IME insets are outside
        // this type and are not padded for.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // The same insets object comes back unconsumed, so whatever dispatches after this listener
        // still sees the full set.
        return insets;
    }

    /** Kind 15: the next step of the start-up chain, as the future it returns. */
    public Object apply(Object input) {
        // Unlike the other roles, apply overrides no interface method and is reached only through
        // a direct call on this type.
        return ((androidx.camera.lifecycle.c_2) callback).apply(input);
    }

    @Override
    public void analyze(ImageProxy image) {
        ((ImageAnalysis.Analyzer) callback).analyze(image);
    }

    /**
     * InputConnectionCompat's OnCommitContentListener role (ContentCommitConnection): no kind takes
     * committed content, so it is left to the wrapped connection.
     */
    public boolean onCommitContent(Object inputContentInfo, int flags, android.os.Bundle opts) {
        return false;
    }
}
