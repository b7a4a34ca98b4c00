/*
 * Kind 0 is the per-input step of CombinedFuture. Each input future gets one, run after it
 * completes, which writes its value into the slot at index and counts remaining down until the
 * last run hands the filled list to callback.b. Kinds 1 and 2 apply a stored typeface and style to
 * a TextView, or a stored state to a BottomSheetBehavior, so those calls can be posted for later.
 */
package future;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.util.Preconditions;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one of three deferred actions; each constructor fixes kind, so source, target and index
 * mean different things per kind.
 */
public final class PendingAction implements Runnable {
    public final int kind;
    public final Object source;
    public final Object target;
    public final int index;

    /**
     * Kind 1 uses source as the TextView, target as the Typeface and index as the style passed to
     * setTypeface.
     */
    public PendingAction(TextView textView, Typeface typeface, int style) {
        this.kind = 1;
        this.source = textView;
        this.target = typeface;
        this.index = style;
    }

    @Override
    public final void run() {
        // Kind 0 runs once per input future, after that future completes, and fills its slot in
        // the combined result.
        switch (this.kind) {
            case 0:
                int index = this.index;
                W1.a_2 future = (W1.a_2) this.source;
                CombinedFuture combinedFuture = (CombinedFuture) this.target;
                AtomicInteger remaining = combinedFuture.remaining;
                ArrayList values = combinedFuture.values;
                // values may already be null, so it is checked before any slot is written.
                boolean skip = combinedFuture.isDone() || values == null;
                // failFast decides whether a failed input ends the whole result at once or only
                // leaves its slot null.
                boolean failFast = combinedFuture.failFast;
                if (!skip) {
                    try {
                        Preconditions.checkState(future.isDone(), "Tried to set value from future which is not done");
                        // Slots were pre-filled with null, so set works; a failed input leaves its
                        // null in place.
                        values.set(index, FutureUtils.getDone(future));
                    } catch (CancellationException e) {
                        // A cancelled input cancels the combined future only under failFast, and
                        // cancel(false) does not interrupt.
                        if (failFast) {
                            combinedFuture.cancel(false);
                        }
                    } catch (ExecutionException e) {
                        if (failFast) {
                            combinedFuture.callback.c(e.getCause());
                        }
                    } catch (RuntimeException e) {
                        if (failFast) {
                            combinedFuture.callback.c(e);
                        }
                    } catch (Error e) {
                        // An Error is passed to callback.c whether failFast is set or not.
                        combinedFuture.callback.c(e);
                    } finally {
                        // finally runs after success and after every failure, so each input
                        // decrements remaining exactly once. Example: if remaining starts at 3
                        // with values [null, null, null] and the inputs finish as a, a failure and
                        // c, the count goes 2, 1, 0. Without failFast, callback.b then gets [a,
                        // null, c].
                        int left = remaining.decrementAndGet();
                        Preconditions.checkState(left >= 0, "Less than 0 remaining futures");
                        if (left == 0) {
                            // The values list is read again, it may have been cleared meanwhile.
                            ArrayList current = combinedFuture.values;
                            if (current != null) {
                                // A copy is handed on, so later writes to values do not change it.
                                combinedFuture.callback.b(new ArrayList<>(current));
                            } else {
                                // A cleared values list is accepted only when the combined future
                                // is already done.
                                Preconditions.checkState(combinedFuture.isDone());
                            }
                        }
                    }
                    return;
                }
                // Only a fail-fast combination may finish before every input has reported.
                Preconditions.checkState(failFast, "Future was done before all dependencies completed");
                return;
            case 1:
                ((TextView) this.source).setTypeface((Typeface) this.target, this.index);
                return;
            default:
                ((BottomSheetBehavior) this.target).setState(this.index);
                return;
        }
    }

    /**
     * Kind 0 is built once per input, and index is that input's slot in combinedFuture.values.
     */
    public PendingAction(CombinedFuture combinedFuture, int index, W1.a_2 future) {
        this.kind = 0;
        this.target = combinedFuture;
        this.index = index;
        this.source = future;
    }

    public PendingAction(BottomSheetBehavior bottomSheetBehavior, View view, int state) {
        this.kind = 2;
        this.target = bottomSheetBehavior;
        this.source = view;
        this.index = state;
    }
}
