// Stand-in for CameraX (not served): the CallbackToFutureAdapter resolver Camera2CameraControl builds over its
// control (kind 17: push the pending capture options to the session). The stand-in camera has no session, so the
// update completes at once.
package A;

import app.completer.Completer;
import app.completer.FutureTask;

public final class q0_2 implements FutureTask {
    public final Object control;
    public final int kind;

    public q0_2(Object control, int kind) {
        this.control = control;
        this.kind = kind;
    }

    @Override
    public Object runTask(Completer completer) {
        completer.set(null);
        return "updateSessionConfigAsync";
    }
}
