/*
 * Holds the dirty flag and the delegate reference that one font load reads and updates. The
 * delegate is held weakly, so it can still be garbage-collected.
 */
package app.font;

import java.lang.ref.WeakReference;

/**
 * Material's TextDrawableHelper state that its font callback touches: fallbackApplied is
 * textWidthDirty (the text must be measured again), callbackRef the weakly held delegate.
 */
public final class FontLoadState {
    public boolean fallbackApplied = true;
    public WeakReference callbackRef;

    public FontLoadState(FontCallbackListener listener) {
        this.callbackRef = new WeakReference(listener);
    }
}
