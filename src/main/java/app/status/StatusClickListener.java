/*
 * Routes the status screen's clicks by an action code fixed at construction. One code launches the
 * intent from CameraUiUtils.getAuthIntent. The other codes switch MainActivity to its camera
 * fragment and then start or stop that fragment's session.
 */
package app.status;

import app.camera.util.CameraUiUtils;

import app.galneto.UsbCameraFragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.miriza.sellerhelper.MainActivity;

/**
 * Click handler for the status screen. action 0 opens the activation screen in manage mode, 1
 * starts the camera session, and any other value stops it.
 */
public final class StatusClickListener implements View.OnClickListener {
    public final int action;
    public final StatusFragment fragment;

    public StatusClickListener(StatusFragment statusFragment, int i) {
        this.action = i;
        this.fragment = statusFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = null;
        StatusFragment statusFragment = this.fragment;
        switch (this.action) {
            case 0:
                Context requireContext = statusFragment.requireContext();
                // requireContext throws if the fragment is no longer attached, so this branch
                // assumes the click arrives while it is.
                statusFragment.startActivity(CameraUiUtils.getAuthIntent(requireContext));
                return;
            case 1:
                FragmentActivity activity = statusFragment.getActivity();
                // Camera actions are ignored silently when the host is not MainActivity or the
                // fragment has been detached.
                MainActivity mainActivity2 = activity instanceof MainActivity ? (MainActivity) activity : null;
                if (mainActivity2 != null) {
                    UsbCameraFragment cameraFragment = mainActivity2.cameraFragment;
                    // The camera fragment is shown before its session call, in both the start
                    // branch and the stop branch.
                    mainActivity2.showFragment(cameraFragment);
                    cameraFragment.startSession();
                    return;
                }
                return;
            // Every code other than 0 and 1, such as the 2 used for the stop button, stops the
            // session.
            default:
                FragmentActivity activity2 = statusFragment.getActivity();
                if (activity2 instanceof MainActivity) {
                    mainActivity = (MainActivity) activity2;
                }
                if (mainActivity != null) {
                    UsbCameraFragment cameraFragment2 = mainActivity.cameraFragment;
                    mainActivity.showFragment(cameraFragment2);
                    cameraFragment2.stopSession();
                    return;
                }
                return;
        }
    }
}
