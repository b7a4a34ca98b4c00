// Stand-in for CameraX (not served): the encoder state a configured VideoEncoderSession reports.
package encoding;

public class EncoderState {
}
