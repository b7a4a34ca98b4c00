package z0;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * androidx.core's WindowInsetsCompat under its shrunk name. a is its Impl: a.f(typeMask) is
 * getInsets(typeMask), whose a..d are left, top, right and bottom (type 1 is the status bars,
 * type 2 the navigation bars).
 */
public final class h0_2 {
    public final WindowInsetsCompat compat;
    public final Impl a;

    public h0_2(WindowInsetsCompat compat) {
        this.compat = compat;
        this.a = new Impl(compat);
    }

    /** WindowInsetsCompat.Impl */
    public static final class Impl {
        public final WindowInsetsCompat compat;

        Impl(WindowInsetsCompat compat) {
            this.compat = compat;
        }

        /** getInsets(typeMask) */
        public Sides f(int typeMask) {
            return new Sides(compat.getInsets(typeMask));
        }
    }

    /** androidx.core.graphics.Insets: a left, b top, c right, d bottom. */
    public static final class Sides {
        public final int a;
        public final int b;
        public final int c;
        public final int d;

        Sides(Insets insets) {
            this.a = insets.left;
            this.b = insets.top;
            this.c = insets.right;
            this.d = insets.bottom;
        }
    }
}
