package app.status;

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

import java.util.WeakHashMap;

import text.StringUtils;

import viewcompat.ContentSender;
import androidx.core.view.ViewCompat;

/**
 * Shows the authorisation state and offers buttons to start and stop the camera session.
 */
public final class StatusFragment extends Fragment {
    public StatusBinding binding;

    /**
     * Does nothing while binding is null, which is before onCreateView and after onDestroyView.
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
        // The checks run in order. A missing or blank order number comes first. Then the
        // "auth_restricted" flag or an invalid auth code. Anything else counts as valid. Each
        // outcome picks a text resource and a colour, and the first two share a colour.
        LogField logField = (orderSn == null || StringUtils.isBlank(orderSn)) ? new LogField(2131886121, -30080) : (requireContext.getApplicationContext().getSharedPreferences("galneto_auth", 0).getBoolean("auth_restricted", false) || !authManager.isAuthCodeValid(requireContext)) ? new LogField(2131886120, -30080) : new LogField(2131886122, -11884289);
        int intValue = ((Number) logField.textId).intValue();
        int intValue2 = ((Number) logField.color).intValue();
        ((TextView) statusBinding.statusText).setTextColor(intValue2);
        ((TextView) statusBinding.statusText).setText(intValue);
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
            // A failed device listing counts as 0 devices, which leaves the primary button
            // disabled.
            size = ((Number) (result instanceof ErrorResult ? Integer.valueOf(0) : result)).intValue();
        } else {
            size = 0;
        }
        ((MaterialButton) statusBinding.primaryButton).setText(size > 0 ? getString(2131886138) : getString(2131886133));
        ((MaterialButton) statusBinding.primaryButton).setEnabled(size > 0 && mainActivity != null && !mainActivity.cameraFragment.sessionRunning && !mainActivity.cameraFragment.sessionStarting && !mainActivity.cameraFragment.sessionStopping);
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View inflate = layoutInflater.inflate(2131492913, viewGroup, false);
        // i holds the ID currently being checked, so the exception below names the first missing
        // view.
        int i = 2131296356;
        LinearLayout linearLayout = (LinearLayout) RangeUtils.findChildView(inflate, 2131296356);
        if (linearLayout != null) {
            i = 2131296379;
            MaterialButton materialButton = (MaterialButton) RangeUtils.findChildView(inflate, 2131296379);
            if (materialButton != null) {
                i = 2131296383;
                MaterialButton materialButton2 = (MaterialButton) RangeUtils.findChildView(inflate, 2131296383);
                if (materialButton2 != null) {
                    i = 2131296460;
                    // Some views are only checked for presence and are not kept in the binding.
                    if (((ImageView) RangeUtils.findChildView(inflate, 2131296460)) != null) {
                        i = 2131296559;
                        if (((LinearLayout) RangeUtils.findChildView(inflate, 2131296559)) != null) {
                            ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
                            i = 2131296571;
                            if (((ImageView) RangeUtils.findChildView(inflate, 2131296571)) != null) {
                                i = 2131296938;
                                TextView textView = (TextView) RangeUtils.findChildView(inflate, 2131296938);
                                if (textView != null) {
                                    i = 2131296939;
                                    if (((TextView) RangeUtils.findChildView(inflate, 2131296939)) != null) {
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
        // Reached when any required view is absent from the inflated layout.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing binding lets updateStatus return early once the view is gone.
        this.binding = null;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        // Status refreshes on every resume, for example after returning from the app settings
        // opened by the settings row.
        updateStatus();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle bundle) {
        // Relies on binding set in onCreateView; a null binding here would throw.
        StatusBinding statusBinding = this.binding;
        MultiCallback multiCallback = new MultiCallback(1);
        // Reading the field makes sure ContentSender is initialised first
        WeakHashMap weakHashMap = ContentSender.tags;
        ViewCompat.setOnApplyWindowInsetsListener((ConstraintLayout) statusBinding.root, multiCallback);
        StatusBinding statusBinding2 = this.binding;
        ((LinearLayout) statusBinding2.settingsRow).setOnClickListener(new StatusClickListener(this, 0));
        StatusBinding statusBinding3 = this.binding;
        ((MaterialButton) statusBinding3.primaryButton).setOnClickListener(new StatusClickListener(this, 1));
        StatusBinding statusBinding4 = this.binding;
        ((MaterialButton) statusBinding4.secondaryButton).setOnClickListener(new StatusClickListener(this, 2));
    }
}
