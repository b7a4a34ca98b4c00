// Stand-in for CameraX (not served): androidx.camera.video.Quality's constants under their short names
// (d = HD, e = FHD, f = UHD; read from how the bind code orders its fallbacks).
package O;

import androidx.camera.video.Quality;

public final class g_2 {
    public static final Quality d = Quality.HD;
    public static final Quality e = Quality.FHD;
    public static final Quality f = Quality.UHD;

    private g_2() {
    }
}
