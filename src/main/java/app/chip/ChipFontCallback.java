/*
 * Font-load callback with two roles picked by kind. Kind 0 targets a Chip: a failure is ignored,
 * and on success the text is set again so it is measured with the new typeface, then layout and a
 * redraw are requested. Any other kind targets a FontLoadState: on a failure, or on a success
 * delivered asynchronously, it marks the fallback as applied and notifies the listener held in the
 * state's reference if that reference still yields one.
 */
package app.chip;

import app.exec.RangeUtils;

import app.font.FontCallbackListener;
import app.font.FontLoadState;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

public final class ChipFontCallback extends RangeUtils {
    public final int kind;
    public final Object target;

    public ChipFontCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void ignoreReason(int reason) {}

    @Override // app.exec.RangeUtils
    public final void onFontRetrievalFailed(int reason) {
        switch (this.kind) {
            case 0:
                return;
            default:
                FontLoadState fontLoadState = (FontLoadState) this.target;
                fontLoadState.fallbackApplied = true;
                FontCallbackListener fontCallbackListener = (FontCallbackListener) fontLoadState.callbackRef.get();
                if (fontCallbackListener != null) {
                    fontCallbackListener.onFontReady();
                    return;
                }
                return;
        }
    }

    @Override // app.exec.RangeUtils
    public final void onFontRetrieved(Typeface typeface, boolean synchronous) {
        switch (this.kind) {
            case 0:
                Chip chip = (Chip) this.target;
                ChipDrawable chipDrawable = ChipDrawable.of(chip);
                // When the drawable draws its own text, that text is reapplied; otherwise the
                // chip's current text is set again.
                chip.setText(chipDrawable.shouldDrawText ? chipDrawable.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            default:
                // A synchronous result returns early, so only a font delivered later sets the
                // fallback flag and notifies the listener.
                if (synchronous) {
                    return;
                }
                FontLoadState fontLoadState = (FontLoadState) this.target;
                fontLoadState.fallbackApplied = true;
                FontCallbackListener fontCallbackListener = (FontCallbackListener) fontLoadState.callbackRef.get();
                if (fontCallbackListener != null) {
                    fontCallbackListener.onFontReady();
                    return;
                }
                return;
        }
    }
}
