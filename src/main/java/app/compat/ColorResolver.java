package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * androidx.core's ContextCompat: getColor, getColorStateList, checkSelfPermission,
 * getMainExecutor and startForegroundService are inherited. registerReceiver(context, receiver,
 * filter, flags) arrived in a later core than the one built against, so it is written here.
 */
public final class ColorResolver extends ContextCompat {
    private ColorResolver() {}

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Below 33 only RECEIVER_VISIBLE_TO_INSTANT_APPS (1) means anything to the platform.
            return context.registerReceiver(receiver, filter, flags & 1);
        }
        return context.registerReceiver(receiver, filter);
    }
}
