// Stand-in for CameraX (not served): androidx.camera.core.ImageCapture.OutputFileOptions under the name the tree
// builds it as (new FileSource(file)); output.FileSource and outputfile.FileSource are the same class.
package app.output;

import androidx.camera.core.ImageCapture;

import java.io.File;

public class FileSource extends ImageCapture.OutputFileOptions {
    public FileSource(File file) {
        super(file);
    }
}
