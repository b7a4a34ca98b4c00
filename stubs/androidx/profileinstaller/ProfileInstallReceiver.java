// Stand-in for androidx.profileinstaller (not on the class path): the receiver whose result code
// app.camera.TaggedHandler.onInstallResult sets. No profile is installed here.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Does nothing, while the library receiver acts on install, skip-file and save-profile
     * broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
