package z0;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** androidx.core's OnApplyWindowInsetsListener under its shrunk name: implementations write n. */
public interface n_2 extends OnApplyWindowInsetsListener {
    h0_2 n(View view, h0_2 insets);

    @Override
    default WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        h0_2 result = n(view, new h0_2(insets));
        return result == null ? null : result.compat;
    }
}
