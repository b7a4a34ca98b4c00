// Stand-in for CameraX (not served): androidx.camera.video.FileOutputOptions.Builder under the name
// CameraClickListener uses (buildOutputOptions() = build()).
package output;

import androidx.camera.video.FileOutputOptions;

import java.io.File;

import video.RecordOptions;

public class FileOutputHandler extends FileOutputOptions.Builder {
    public FileOutputHandler(File file) {
        super(file);
    }

    /** build() */
    public RecordOptions buildOutputOptions() {
        return (RecordOptions) build();
    }
}
