// Stand-in for CameraX (not served): androidx.camera.core.impl.utils.futures.FutureChain under its short name
// (f = from: the chain over a future; the stand-in's chain is the future itself, whose a is addListener).
package E;

import W1.a_2;

public final class l_2 {
    private l_2() {
    }

    public static a_2 f(a_2 future) {
        return future;
    }
}
