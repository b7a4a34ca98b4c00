/*
 * Passes each photo-capture outcome, paired with the pending request, to the engine's main-thread
 * runner as a DeferredCallback: an error code and message on failure, or the saved file on
 * success.
 */
package app.uvc;

import com.serenegiant.uvccamera.SmartPhotoBridge;

import java.io.File;

public final class PhotoCallback implements SmartPhotoBridge.Callback {
    public final UvcEngine engine;
    public final CaptureCallback request;

    public PhotoCallback(UvcEngine engine, CaptureCallback request) {
        this.engine = engine;
        this.request = request;
    }

    @Override
    public void onError(int code, String msg) {
        DeferredCallback deferred = new DeferredCallback(request, code, msg);
        engine.runOnMainThread(deferred);
    }

    @Override
    public void onSaved(File file) {
        // The leading 3 picks the file-result DeferredCallback constructor, distinct from the
        // error-code one above.
        DeferredCallback deferred = new DeferredCallback(3, request, file);
        engine.runOnMainThread(deferred);
    }
}
