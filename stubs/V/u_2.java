// Stand-in for CameraX (not served): camera-video's EncoderImpl callback lambdas under their
// short name; kind 0 is onEncodeStart.
package V;

public final class u_2 implements Runnable {
    public final m_2 a;
    public final int b;

    public u_2(m_2 callback, int kind) {
        this.a = callback;
        this.b = kind;
    }

    @Override
    public void run() {
        if (b == 0) {
            a.a();
        } else {
            a.c();
        }
    }
}
