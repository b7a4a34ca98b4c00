// Stand-in for CameraX (not served): androidx.camera.core.CameraControl.OperationCanceledException under its
// short name (UiRunnable kind 5 fails a pending completer with it).
package A;

public final class A_2 extends Exception {
    public A_2(String message) {
        super(message);
    }
}
