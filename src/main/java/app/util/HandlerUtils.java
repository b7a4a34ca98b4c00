package app.util;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.core.util.Preconditions;

/** androidx.core's Preconditions and HandlerCompat under the names the tree calls. */
public final class HandlerUtils {
    private HandlerUtils() {}

    /** Preconditions.checkState(expression, message) */
    public static void checkState(String message, boolean expression) {
        Preconditions.checkState(expression, message);
    }

    /** Preconditions.checkState(expression, message) */
    public static void checkCondition(String message, boolean expression) {
        Preconditions.checkState(expression, message);
    }

    /** Preconditions.checkArgument(expression) */
    public static void checkTrue(boolean expression) {
        Preconditions.checkArgument(expression);
    }

    /** HandlerCompat.createAsync(looper) */
    public static Handler createHandler(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}
