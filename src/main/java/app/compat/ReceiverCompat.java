/*
 * Registers a broadcast receiver with flags on any API level, passing each level only what its
 * Context.registerReceiver accepts.
 */
package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * ContextCompat.registerReceiver(context, receiver, filter, flags), which arrived in a later
 * androidx.core than the one built against, so it is written here.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {}

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // From API 33 the flags reach the platform unchanged, so RECEIVER_EXPORTED and
        // RECEIVER_NOT_EXPORTED take effect.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Below 33 only RECEIVER_VISIBLE_TO_INSTANT_APPS means anything to the platform.
            return context.registerReceiver(receiver, filter, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }
        // Below API 26 there is no overload that takes flags, so the flags are dropped.
        return context.registerReceiver(receiver, filter);
    }
}
