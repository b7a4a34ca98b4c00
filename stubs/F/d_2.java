// Stand-in for CameraX (not served): camera-video's EncoderFactory under its short name (the default one; the
// stand-in recorder uses its own encoder).
package F;

public final class d_2 {
    public static final d_2 a = new d_2();
}
