// Stand-in for CameraX (not served): androidx.camera.video.internal.audio.AudioSource under its short name
// (q = muted, g = state, 2 being started; a = apply the mute). The stand-in records no audio.
package R;

public final class c_2 {
    public boolean q;
    public int g;

    public void a() {
    }
}
