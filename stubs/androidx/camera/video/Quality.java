// Stand-in for CameraX (not served): androidx.camera.video.Quality.
package androidx.camera.video;

import android.util.Size;

/**
 * LOWEST and HIGHEST carry fixed SD and UHD sizes here, unlike CameraX, where they stand for the
 * camera's lowest or highest supported quality.
 */
public class Quality {
    public static final Quality SD = new Quality("SD", new Size(720, 480));
    public static final Quality HD = new Quality("HD", new Size(1280, 720));
    public static final Quality FHD = new Quality("FHD", new Size(1920, 1080));
    public static final Quality UHD = new Quality("UHD", new Size(3840, 2160));
    public static final Quality LOWEST = new Quality("LOWEST", new Size(720, 480));
    public static final Quality HIGHEST = new Quality("HIGHEST", new Size(3840, 2160));

    private final String name;
    private final Size size;

    private Quality(String name, Size size) {
        this.name = name;
        this.size = size;
    }

    /** The stream size this quality stands for (16:9 except SD). */
    public Size getTypicalSize() {
        return size;
    }

    @Override
    public String toString() {
        return "ConstantQuality{name=" + name + "}";
    }
}
