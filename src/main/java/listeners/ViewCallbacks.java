/*
 * Applies window insets to a view by replacing only its bottom padding with the navigation-bar
 * inset.
 */
package listeners;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-insets listener selected by kind. 16 (MainActivity's bottom navigation bar): the bottom
 * padding becomes the navigation-bar inset, so the items stay above the system bar; the other
 * sides keep their padding.
 */
public final class ViewCallbacks implements OnApplyWindowInsetsListener {
    public final int kind;

    public ViewCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The bottom padding is set, not added, so repeated dispatches do not stack. A 48 px bar
        // gives bottom padding 48 every time, and any bottom padding from the layout is replaced.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
        // Returning the insets unconsumed lets child views still receive them.
        return insets;
    }
}
