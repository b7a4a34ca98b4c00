// Stand-in for CameraX (not served): androidx.camera.video.FileOutputOptions.Builder under its short name (S() = build()).
package A;

import androidx.camera.video.FileOutputOptions;

import java.io.File;

public class x_2 extends FileOutputOptions.Builder {
    public x_2(File file) {
        super(file);
    }

    /** build() */
    public FileOutputOptions S() {
        return build();
    }
}
