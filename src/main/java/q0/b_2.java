/*
 * Adapts ResourcesCompat font callbacks to two abstract hooks: success goes to i and failure to h.
 * Both overrides are final, so subclasses cannot bypass the hooks.
 */
package q0;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * androidx.core's ResourcesCompat.FontCallback under its short name: subclasses write i
 * (onFontRetrieved) and h (onFontRetrievalFailed); a(reason) is callbackFailAsync(reason, null).
 */
public abstract class b_2 extends ResourcesCompat.FontCallback {
    public abstract void i(Typeface typeface);

    public abstract void h(int reason);

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        i(typeface);
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        h(reason);
    }

    public final void a(int reason) {
        // With a null handler, androidx posts the failure to the main thread, where it arrives at
        // onFontRetrievalFailed and then h.
        callbackFailAsync(reason, null);
    }
}
