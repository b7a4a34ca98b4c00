// Stand-in for CameraX (not served): the encoder's TimeProvider (uptime in microseconds).
package clock;

import android.os.SystemClock;

public final class Clock {
    private Clock() {}

    public static long now() {
        return SystemClock.uptimeMillis() * 1000L;
    }
}
