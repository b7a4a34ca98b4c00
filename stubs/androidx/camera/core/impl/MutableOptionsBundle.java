// Stand-in for CameraX's androidx.camera.core.impl.MutableOptionsBundle: an options bundle
// (app.camera.CameraConfigs) that options can be put into.
package androidx.camera.core.impl;

import app.camera.CameraConfigs;
import app.camera.ConfigSource;
import app.camera.OrderSelection;

public final class MutableOptionsBundle extends CameraConfigs {
    private MutableOptionsBundle() {
    }

    public static MutableOptionsBundle create() {
        return new MutableOptionsBundle();
    }

    /** A bundle holding the options otherConfig holds. */
    public static MutableOptionsBundle from(ConfigSource otherConfig) {
        MutableOptionsBundle bundle = new MutableOptionsBundle();
        for (Object option : otherConfig.getSubscribers()) {
            bundle.insertOption((OrderSelection) option, otherConfig.collectLatest((OrderSelection) option));
        }
        return bundle;
    }

    public void insertOption(OrderSelection option, Object value) {
        options.put(option, value);
    }
}
