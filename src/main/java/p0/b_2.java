package p0;

import androidx.core.content.ContextCompat;

/** androidx.core's ContextCompat under its shrunk name; its static methods are inherited. */
public final class b_2 extends ContextCompat {
    private b_2() {}
}
