// Stand-in for CameraX (not served): androidx.camera.video.Quality's constants under the name CameraClickHandler uses.
package app.video;

import androidx.camera.video.Quality;

public final class QualityLevel {
    /**
     * Quality's LOWEST and HIGHEST have no alias here.
     */
    public static final Quality SD = Quality.SD;
    public static final Quality HD = Quality.HD;
    public static final Quality FHD = Quality.FHD;
    public static final Quality UHD = Quality.UHD;

    private QualityLevel() {
    }
}
