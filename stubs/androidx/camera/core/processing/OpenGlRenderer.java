// Stand-in for CameraX's androidx.camera.core.processing.OpenGlRenderer: only the input format it
// samples the camera texture in; no GL work is done here.
package androidx.camera.core.processing;

import androidx.camera.core.processing.util.GLUtils.InputFormat;

/**
 * setInputFormat only stores the value here; CameraX's renderer also switches its shader program
 * to match.
 */
public class OpenGlRenderer {
    private InputFormat currentInputFormat = InputFormat.UNKNOWN;

    public void setInputFormat(InputFormat inputFormat) {
        currentInputFormat = inputFormat;
    }
}
