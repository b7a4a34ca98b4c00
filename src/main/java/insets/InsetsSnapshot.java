/*
 * An unchanging holder for one WindowInsetsCompat, created per callback by InsetsListener and
 * unwrapped again through impl.
 */
package insets;

import androidx.core.view.WindowInsetsCompat;

/** androidx.core's WindowInsetsCompat; impl.getInsets(typeMask) gives its sides. */
public final class InsetsSnapshot {
    public final WindowInsetsCompat impl;

    public InsetsSnapshot(WindowInsetsCompat impl) {
        this.impl = impl;
    }
}
