/*
 * Handles the button press of several unrelated dialogs, picking the action by kind and casting
 * ref and extra to what that kind expects. Kind 0 opens an activation result's link. Kind 1
 * applies a chosen camera resolution tier. Kinds 2 and 3 delete the recorded files of several
 * records or of one record and mark them in ExpressRepository. Kind 4 saves a bitmap through
 * SettingsFragment. Any other kind shows a download progress dialog and starts the update download
 * on a background executor.
 */
package app.auth;

import app.camera.util.CameraUiUtils;

import D.j_2;

import app.galneto.ConnectionMode;
import app.galneto.ResolutionTier;
import app.galneto.UsbCameraFragment;

import app.files.RecordsFragment;

import app.express.ExpressRecord;
import app.express.ExpressRepository;

import app.auth2.ActivationResult;

import app.settings.BackgroundTaskRunnable;
import app.settings.SettingsFragment;

import app.update.check.PendingInstall;
import app.update.check.UpdateInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.M_2;

import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.ui.auth.AuthActivity;

import g3.h_2;
import g3.n_2;

import n3.f;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// One dialog click listener class for several dialogs, selected by kind.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 4 have their own cases and every other value
     * falls to the update download case.
     */
    public final int kind;
    /**
     * The types of ref and extra depend on kind. For example, kind 1 wants a List of tier indices
     * in ref and the UsbCameraFragment in extra, and a mismatch fails with a ClassCastException
     * only when the button is clicked.
     */
    public final Object ref;
    public final Object extra;

    public DialogClickListener(int kind, Object ref, Object extra) {
        this.kind = kind;
        this.ref = ref;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String str = null;
        switch (this.kind) {
            case 0:
                int i = AuthActivity.DEFAULT_MODE;
                AuthActivity authActivity = (AuthActivity) this.ref;
                ActivationResult activationResult = (ActivationResult) this.extra;
                try {
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. Any failure, such as no
                    // installed app able to open the URL, is swallowed and the click does nothing
                    // more.
                    authActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(activationResult.url)).addFlags(268435456));
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 1:
                List resolutionOptions = (List) this.ref;
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) this.extra;
                // which is the tapped row, so ref must list tier indices in row order. For
                // example, with rows [2, 1, 0], tapping row 0 selects resolutionTiers entry 2.
                int intValue = ((Number) resolutionOptions.get(which)).intValue();
                // Picking the tier already in use skips persisting, the toast and the rebind, and
                // only closes the dialog.
                if (intValue != usbCameraFragment.resolutionTierIndex) {
                    usbCameraFragment.resolutionTierIndex = intValue;
                    usbCameraFragment.persistResolution();
                    usbCameraFragment.showToast(0, ((ResolutionTier) usbCameraFragment.resolutionTiers.get(intValue)).label);
                    if (usbCameraFragment.cameraMode == ConnectionMode.BUILTIN) {
                        // Rebind the built-in camera so the new resolution takes effect.
                        try {
                            // Any failure from cameraProvider.g() is ignored, so the fields below
                            // are still cleared and the camera still restarts.
                            androidx.camera.lifecycle.d_2 cameraProvider = usbCameraFragment.cameraProvider;
                            if (cameraProvider != null) {
                                cameraProvider.g();
                            }
                        } catch (Throwable th5) {
                        }
                        // Cleared before startBuiltinCamera so that no reference to the previous
                        // provider, use cases or camera is left over for the restart.
                        usbCameraFragment.cameraProvider = null;
                        usbCameraFragment.previewUseCase = null;
                        usbCameraFragment.captureUseCase = null;
                        usbCameraFragment.camera = null;
                        usbCameraFragment.startBuiltinCamera();
                    }
                }
                dialog.dismiss();
                return;
            case 2:
                Object iterable = this.ref;
                RecordsFragment recordsFragment = (RecordsFragment) this.extra;
                ArrayList arrayList = new ArrayList();
                int i2 = 0;
                // ref is a collection of ExpressRecord. Records whose path fails the f.K check are
                // skipped. A path is queued for markDeleted even when File.delete fails, so i2
                // counts only the files that were actually removed.
                for (Object obj : (Iterable) iterable) {
                    ExpressRecord expressRecord = (ExpressRecord) obj;
                    String str2 = expressRecord.videoPath;
                    if (str2 != null && !f.K(str2)) {
                        arrayList.add(str2);
                        if (new File(str2).delete()) {
                            i2++;
                        }
                    }
                }
                try {
                    Context requireContext = recordsFragment.requireContext();
                    h_2.d(requireContext, "requireContext(...)");
                    ExpressRepository.markDeleted(requireContext, arrayList);
                } catch (Throwable th2) {
                }
                // The toast shows removed files over all selected records. For example, three
                // records, one without a path and one whose delete fails, gives 1/3.
                CameraUiUtils.showToast(recordsFragment.requireContext(), recordsFragment.getString(R.string.delete_video_success) + "（" + i2 + "/" + ((List) iterable).size() + "）", false);
                // Leaves edit mode and runs cleanupExpired even when marking the records failed
                // above.
                recordsFragment.setEditMode(false);
                recordsFragment.cleanupExpired();
                return;
            case 3:
                String str3 = ((ExpressRecord) this.ref).videoPath;
                RecordsFragment recordsFragment2 = (RecordsFragment) this.extra;
                if (str3 != null && !f.K(str3)) {
                    try {
                        new File(str3).delete();
                    } catch (Throwable th3) {
                    }
                    try {
                        Context requireContext2 = recordsFragment2.requireContext();
                        h_2.d(requireContext2, "requireContext(...)");
                        // A failure to mark the record is ignored, and cleanupExpired still runs
                        // afterwards.
                        ExpressRepository.markDeleted(requireContext2, (Collection) j_2.w(str3));
                    } catch (Throwable th4) {
                    }
                }
                recordsFragment2.cleanupExpired();
                Context requireContext3 = recordsFragment2.requireContext();
                if (requireContext3 != null) {
                    str = requireContext3.getString(R.string.delete_video_success);
                }
                // This toast is reached on every path through this case, including a record with
                // no usable path.
                CameraUiUtils.showToast(requireContext3, str, false);
                return;
            case 4:
                // ref carries the bitmap in its a field, and nothing is saved when that field is
                // null.
                Bitmap bitmap = (Bitmap) ((n_2) this.ref).a;
                if (bitmap != null) {
                    ((SettingsFragment) this.extra).saveBitmap(bitmap);
                    return;
                }
                return;
            default:
                Context context = (M_2) this.ref;
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // 24 dp converted to pixels by the screen density. For example, a density of 2.5
                // gives 60 px of padding on each side.
                int i32 = (int) (24 * context.getResources().getDisplayMetrics().density);
                linearLayout.setPadding(i32, i32, i32, i32);
                ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                // Progress uses a 0 to 100 scale starting at 0. The bar and the label are passed
                // to the background task together with the dialog.
                progressBar.setMax(100);
                progressBar.setProgress(0);
                TextView textView = new TextView(context);
                textView.setText("准备下载…");
                linearLayout.addView(progressBar);
                linearLayout.addView(textView);
                AlertDialog.Builder view = new AlertDialog.Builder(context).setTitle("正在下载").setView(linearLayout);
                UpdateInfo updateInfo = (UpdateInfo) this.extra;
                // The dialog of a mandatory update cannot be dismissed with back or an outside
                // tap. Otherwise the builder's default applies.
                if (updateInfo.mandatory) {
                    view.setCancelable(false);
                }
                Dialog create = view.create();
                // The dialog is already on screen when the task that receives it is queued on
                // PendingInstall.executor.
                create.show();
                PendingInstall.executor.execute(new BackgroundTaskRunnable(context, updateInfo, create, progressBar, textView, 1));
                return;
        }
    }
}
