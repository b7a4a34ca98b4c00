// Stand-in for androidx.profileinstaller.DeviceProfileWriter (not on the class path): the writer
// whose result codes go to its diagnostics callback (listener) on its executor.
package androidx.profileinstaller;

import results.ResultHandler;

public class DeviceProfileWriter {
    public final ResultHandler listener;

    public DeviceProfileWriter(ResultHandler listener) {
        // Keeps only the callback, while the library constructor also takes assets, an executor
        // and profile paths.
        this.listener = listener;
    }
}
