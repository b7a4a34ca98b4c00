/*
 * Static state guarded by the class lock. Call onCameraBound once per bind.
 */
package app.galneto.util;

import android.os.SystemClock;
import app.crash.Logger;

/** Counts built-in camera binds in this process and logs the gap since the previous one. */
public final class BindStats {
    private static int bindCount;
    private static long lastBindMs;

    private BindStats() {}

    public static synchronized void onCameraBound() {
        long now = SystemClock.elapsedRealtime();
        bindCount++;
        // lastBindMs 0 means there was no earlier bind, so - is printed. Binds at 1000 and 3500 ms
        // log 2500ms.
        String gap = lastBindMs == 0L ? "-" : (now - lastBindMs) + "ms";
        lastBindMs = now;
        Logger.d("CAM", "BindStats.onCameraBound", "内置相机绑定 #" + bindCount + " 距上次=" + gap);
    }
}
