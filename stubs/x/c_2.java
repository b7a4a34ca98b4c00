// Stand-in for CameraX (not served): androidx.camera.camera2.interop.Camera2CameraControl under its short name
// (a = active, b = an update is pending, c = the camera control it updates, d = its executor, g = the completer
// of the pending request; UiRunnable kind 5 is its setActive).
package x;

import java.util.concurrent.Executor;

public final class c_2 {
    public boolean a;
    public boolean b;
    public r.l_2 c;
    public Executor d;
    public e0.i_2 g;
}
