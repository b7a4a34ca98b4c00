/*
 * Routes a view click by kind. Kind 0 passes the row's record and the clicked view to the
 * adapter's actions.onMoreClicked. Kind 1 sets the fragment's query to n3.f.Q of the EditText text
 * and refreshes the list. Any other kind, if the settings fragment still has an activity, shows a
 * toast with payload as the Context and queues an UpdateChecker on PendingInstall.executor.
 */
package app.files;

import app.camera.util.CameraUiUtils;

import app.galneto.UsbCameraActions;

import app.settings.SettingsFragment;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.express.ExpressRecord;

import app.update.check.UpdateChecker;

import app.update.check.PendingInstall;

public final class SwitchClickListener implements View.OnClickListener {
    public final Object payload;
    public final Object owner;
    public final int kind;
    public SwitchClickListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UsbCameraActions actions = ((FileListAdapter) owner).actions;
                actions.onMoreClicked((ExpressRecord) payload, view);
                return;
            case 1:
                String text = n3.f.Q(((EditText) payload).getText().toString()).toString();
                RecordsFragment fragment = (RecordsFragment) owner;
                fragment.query = text;
                fragment.refreshList();
                return;
            default:
                FragmentActivity activity = ((SettingsFragment) owner).getActivity();
                // A fragment with no activity ignores the click and shows no toast.
                if (activity != null) {
                    CameraUiUtils.showToast((Context) payload, "正在检查更新…", false);
                    PendingInstall.executor.execute(new UpdateChecker(activity, 0));
                }
        }
    }
}
