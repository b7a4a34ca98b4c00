// Stand-in for CameraX (not served): the listener Camera2CameraControl adds to a session update (kind 17): once
// the update is done, the pending completer (g) is completed and dropped.
package Y;

public final class p_2 implements Runnable {
    public final Object target;
    public final int kind;

    public p_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        x.c_2 control = (x.c_2) target;
        if (control.g != null) {
            control.g.b(null);
            control.g = null;
        }
    }
}
