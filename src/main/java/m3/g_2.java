package m3;

import androidx.core.util.Preconditions;

/** androidx.core's Preconditions under its shrunk name. */
public final class g_2 {
    private g_2() {}

    /** checkState(expression, message) */
    public static void j(String message, boolean expression) {
        Preconditions.checkState(expression, message);
    }
}
