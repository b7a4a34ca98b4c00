// Stand-in for CameraX (not served): androidx.camera.core.Logger under its short name (m = d,
// w = w, o = w with a throwable), writing to android.util.Log.
package m;

import android.util.Log;

public final class c_2 {
    private c_2() {}

    public static void m(String tag, String message) {
        // Skips Logger's tag truncation and log-level check.
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void o(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
