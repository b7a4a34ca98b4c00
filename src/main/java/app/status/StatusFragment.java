/*
 * Status screen fragment that shows activation state and USB camera availability. onCreateView
 * inflates the layout and builds a binding, failing fast if a required view is missing.
 * onViewCreated wires insets and three StatusClickListeners. onResume calls updateStatus, which
 * reads the auth state and the camera fragment's device list to set the status text, its colour
 * and the primary button. The binding exists only between onCreateView and onDestroyView, and
 * updateStatus returns early outside that window.
 */
package app.status;

import com.miriza.sellerhelper.R;
import app.auth2.AuthManager;

import app.camera.StatusBinding;

import app.camera2.MultiCallback;

import app.exec.RangeUtils;

import app.galneto.UsbCameraFragment;

import result.ErrorResult;
import app.common.LogField;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.miriza.sellerhelper.MainActivity;

import text.StringUtils;

import androidx.core.view.ViewCompat;

public final class StatusFragment extends Fragment {
    /**
     * Non-null only while the view exists; onDestroyView clears it.
     */
    public StatusBinding binding;

    /**
     * Returns without effect when there is no view binding, so it can be called after the view has
     * been destroyed.
     */
    public final void updateStatus() {
        int size;
        StatusBinding statusBinding = this.binding;
        if (statusBinding == null) {
            return;
        }
        Context requireContext = requireContext();
        AuthManager authManager = AuthManager.INSTANCE;
        String orderSn = AuthManager.getOrderSn(requireContext);
        // Three outcomes are possible. A null or blank order serial gives not-activated. The
        // auth_restricted flag in galneto_auth preferences, or an invalid auth code, gives
        // restricted. Otherwise the state is activated. The colour ints are passed straight to
        // setTextColor.
        LogField logField = (orderSn == null || StringUtils.isBlank(orderSn)) ? new LogField(R.string.status_not_activated, -30080) : (requireContext.getApplicationContext().getSharedPreferences("galneto_auth", 0).getBoolean("auth_restricted", false) || !authManager.isAuthCodeValid(requireContext)) ? new LogField(R.string.status_auth_restricted, -30080) : new LogField(R.string.status_activated, -11884289);
        // LogField holds boxed values, hence the casts through Number.
        int intValue = ((Number) logField.textId).intValue();
        int intValue2 = ((Number) logField.color).intValue();
        statusBinding.statusText.setTextColor(intValue2);
        statusBinding.statusText.setText(intValue);
        FragmentActivity activity = getActivity();
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity != null) {
            UsbCameraFragment cameraFragment = mainActivity.cameraFragment;
            cameraFragment.getClass();
            // Number of connected devices, or 0 when listing them fails
            Object result;
            try {
                result = cameraFragment.engine.listDevices().size();
            } catch (Throwable th) {
                result = new ErrorResult(th);
            }
            // An ErrorResult maps to 0. For example, a listing that throws gives size 0, and the
            // button then reads no USB camera.
            size = ((Number) (result instanceof ErrorResult ? Integer.valueOf(0) : result)).intValue();
        } else {
            size = 0;
        }
        // With one or more devices the button offers to open the camera; with zero it reports that
        // there is no USB camera.
        statusBinding.primaryButton.setText(size > 0 ? getString(R.string.status_open_camera) : getString(R.string.status_no_usb_camera));
        // Enabled only when a device is present, MainActivity is the host, and the session is
        // neither running, starting nor stopping. For example, two devices during a stop gives a
        // disabled button.
        statusBinding.primaryButton.setEnabled(size > 0 && mainActivity != null && !mainActivity.cameraFragment.sessionRunning && !mainActivity.cameraFragment.sessionStarting && !mainActivity.cameraFragment.sessionStopping);
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_status, viewGroup, false);
        // i tracks the ID under check, so the exception below can name the view that is missing.
        int i = R.id.auth_row;
        LinearLayout linearLayout = (LinearLayout) RangeUtils.findChildView(inflate, R.id.auth_row);
        if (linearLayout != null) {
            i = R.id.btn_start_session;
            MaterialButton materialButton = (MaterialButton) RangeUtils.findChildView(inflate, R.id.btn_start_session);
            if (materialButton != null) {
                i = R.id.btn_stop_session;
                MaterialButton materialButton2 = (MaterialButton) RangeUtils.findChildView(inflate, R.id.btn_stop_session);
                if (materialButton2 != null) {
                    i = R.id.iv_home_logo;
                    // Some views are only checked for presence and are not kept in the binding.
                    if (((ImageView) RangeUtils.findChildView(inflate, R.id.iv_home_logo)) != null) {
                        i = R.id.ll_session_buttons;
                        if (((LinearLayout) RangeUtils.findChildView(inflate, R.id.ll_session_buttons)) != null) {
                            // The root is cast to ConstraintLayout, so the layout's root element
                            // has to be one.
                            ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
                            i = R.id.iv_auth_arrow;
                            if (((ImageView) RangeUtils.findChildView(inflate, R.id.iv_auth_arrow)) != null) {
                                i = R.id.tv_auth_state;
                                TextView textView = (TextView) RangeUtils.findChildView(inflate, R.id.tv_auth_state);
                                if (textView != null) {
                                    i = R.id.tv_auth_title;
                                    if (((TextView) RangeUtils.findChildView(inflate, R.id.tv_auth_title)) != null) {
                                        this.binding = new StatusBinding(constraintLayout, linearLayout, materialButton, materialButton2, textView);
                                        return constraintLayout;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the message names the resource for the last
        // value of i.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding is how updateStatus detects that the view is gone.
        this.binding = null;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        // Refreshes on every resume, so the status reflects changes made while the fragment was
        // paused.
        updateStatus();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle bundle) {
        // Runs after onCreateView has returned its view, so the binding is set here.
        StatusBinding statusBinding = this.binding;
        MultiCallback multiCallback = new MultiCallback(1);
        ViewCompat.setOnApplyWindowInsetsListener(statusBinding.root, multiCallback);
        // Codes 0, 1 and 2 give the settings row, the primary button and the secondary button the
        // matching StatusClickListener actions.
        statusBinding.settingsRow.setOnClickListener(new StatusClickListener(this, 0));
        statusBinding.primaryButton.setOnClickListener(new StatusClickListener(this, 1));
        statusBinding.secondaryButton.setOnClickListener(new StatusClickListener(this, 2));
    }
}
