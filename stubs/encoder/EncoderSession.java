// Stand-in for CameraX (not served): androidx.camera.video.internal.VideoEncoderSession (its
// release on a failed configure).
package encoder;

public class EncoderSession {
    public boolean released;

    public void release() {
        released = true;
    }
}
