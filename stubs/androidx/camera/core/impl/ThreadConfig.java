// Stand-in for CameraX's androidx.camera.core.impl.ThreadConfig: the executor a use case does its
// background work on.
package androidx.camera.core.impl;

import java.util.concurrent.Executor;

import app.camera.KeyHolder;
import app.camera.OrderSelection;

public interface ThreadConfig extends KeyHolder {
    OrderSelection OPTION_BACKGROUND_EXECUTOR = new OrderSelection("camerax.core.thread.backgroundExecutor");

    default Executor getBackgroundExecutor(Executor valueIfMissing) {
        return (Executor) retrieveValue(OPTION_BACKGROUND_EXECUTOR, valueIfMissing);
    }
}
