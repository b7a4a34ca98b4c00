/*
 * Handles the back gesture while the camera fragment is fullscreen, turning fullscreen off and
 * restoring the normal layout. It reads and writes the fragment's fields directly (fullscreen,
 * binding, backPressCallback, mainHandler) and then calls the fragment's own update methods. When
 * the fragment is in BUILTIN mode and recording, it changes nothing and only shows a toast asking
 * the user to stop recording first.
 */
package app.galneto;

import android.app.Activity;
import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import intrinsics.Checks;
import app.databinding.CameraLayoutBinding;
import galneto.CameraHost;
import com.miriza.sellerhelper.MainActivity;
import com.miriza.sellerhelper.R;

public final class FullscreenBackCallback extends OnBackPressedCallback {
    public final UsbCameraFragment fragment;

    public FullscreenBackCallback(UsbCameraFragment usbCameraFragment) {
        // Starts disabled, so it handles nothing until it is enabled; the exit path below disables
        // the fragment's backPressCallback again.
        super(false);
        this.fragment = usbCameraFragment;
    }

    @Override
    public void handleOnBackPressed() {
        UsbCameraFragment usbCameraFragment = this.fragment;
        // Exits unless both conditions hold; in USB mode, back leaves fullscreen even while a
        // recording runs.
        if (usbCameraFragment.cameraMode != ConnectionMode.BUILTIN || !usbCameraFragment.isRecording.get()) {
            this.fragment.fullscreen = false;
            UsbCameraFragment usbCameraFragment2 = this.fragment;
            Context requireContext = usbCameraFragment2.requireContext();
            Checks.checkNotNullExpressionValue(requireContext, "requireContext(...)");
            boolean z = false;
            // Stores the choice in galneto_settings, so fullscreen is no longer preferred on the
            // next start.
            requireContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("fullscreen_preferred", false).apply();
            Activity activity2 = this.fragment.getActivity();
            if (activity2 != null) {
                // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which releases any orientation lock and
                // lets the system pick the orientation.
                activity2.setRequestedOrientation(-1);
            }
            this.fragment.setSystemBarsLight(false);
            this.fragment.hideStatusBanner();
            CameraLayoutBinding cameraLayoutBinding = this.fragment.binding;
            if (cameraLayoutBinding != null) {
                // 8 is View.GONE and 0 is View.VISIBLE; the recording indicator stays shown while
                // a recording is still running.
                cameraLayoutBinding.topControlPanel.setVisibility(8);
            }
            CameraLayoutBinding cameraLayoutBinding2 = this.fragment.binding;
            if (cameraLayoutBinding2 != null) {
                if (this.fragment.isRecording.get()) {
                    z = true;
                }
                cameraLayoutBinding2.recordingIndicator.setVisibility(z ? 0 : 8);
            }
            this.fragment.applyLayoutMode(false);
            CameraLayoutBinding cameraLayoutBinding3 = this.fragment.binding;
            // From here on, binding is asserted to be non-null rather than checked.
            Checks.checkNotNull(cameraLayoutBinding3);
            cameraLayoutBinding3.fullscreenButton.setText(this.fragment.getString(R.string.fullscreen_enter));
            CameraLayoutBinding cameraLayoutBinding4 = this.fragment.binding;
            Checks.checkNotNull(cameraLayoutBinding4);
            cameraLayoutBinding4.fullscreenExitButton.setVisibility(8);
            OnBackPressedCallback backPressCallback = this.fragment.backPressCallback;
            if (backPressCallback != null) {
                backPressCallback.setEnabled(false);
            }
            if (this.fragment.cameraMode == ConnectionMode.BUILTIN) {
                // Two delayed tasks follow on mainHandler: kind 13 after 600 ms, only in BUILTIN
                // mode, and kind 14 after 700 ms in every mode.
                this.fragment.mainHandler.postDelayed(new UsbCameraTask(this.fragment, 13), 600L);
            }
            this.fragment.mainHandler.postDelayed(new UsbCameraTask(this.fragment, 14), 700L);
            this.fragment.updateControls();
            this.fragment.refreshAuthVisibility();
            FragmentActivity activity3 = this.fragment.getActivity();
            // The bottom navigation is shown again only when the host activity implements
            // CameraHost; the cast then assumes the host is a MainActivity.
            if (activity3 instanceof CameraHost) {
                CameraHost cameraHost = (CameraHost) activity3;
                ((MainActivity) cameraHost).bottomNav.setVisibility(0);
            }
            return;
        }
        this.fragment.showToast(0, "请先停止录制再退出全屏");
    }
}
