/*
 * Lets implementers handle window insets through InsetsSnapshot. The default bridge wraps the
 * incoming WindowInsetsCompat, calls the snapshot overload and unwraps what it returns.
 */
package insets;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** androidx.core's OnApplyWindowInsetsListener, written against InsetsSnapshot. */
public interface InsetsListener extends OnApplyWindowInsetsListener {
    InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets);

    @Override
    default WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        InsetsSnapshot result = onApplyWindowInsets(view, new InsetsSnapshot(insets));
        // A null snapshot is passed back to androidx as null rather than throwing.
        return result == null ? null : result.impl;
    }
}
