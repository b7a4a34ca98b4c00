/*
 * Runs one of five click actions, picked by the int given at construction, with target cast to the
 * type that action needs. Action 0 uploads the debug log. It checks the D.j_2.b flag and the log
 * file, clears the flag, builds an upload URL from the machine id, order code and app version, and
 * starts a background thread. Actions 1 to 3 work on R1 holders: they clear an EditText, call u(),
 * or toggle password masking. Any other value calls h() on a datepicker l_2.
 */
package app.settings;

import app.camera.ErrorNotice;

import app.camera.BackgroundTask;

import app.auth2.AuthManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.miriza.sellerhelper.R;

public final class ClickActionListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Values 0 to 3 have their own case and every other value falls
     * to default, so target must match the type that branch casts to or onClick throws
     * ClassCastException.
     */
    public final int action;
    public final Object target;

    public ClickActionListener(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0:
                final Context ctx = (Context) this.target;
                // The flag allows a single upload. Once it is cleared below, later clicks only
                // post the already-sent notice.
                if (!D.j_2.b) {
                    new Handler(Looper.getMainLooper()).post(new ErrorNotice(29, ctx, "本次已发送过日志"));
                    return;
                }
                File external = ctx.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable, so the log
                // is then looked up under the internal files directory.
                File dir = external != null ? external : ctx.getFilesDir();
                File file = new File(dir, "debug-log.ndjson");
                // A missing or zero-length log posts a notice and returns without clearing the
                // flag, so a later click can still upload.
                if (!file.exists() || file.length() == 0L) {
                    new Handler(Looper.getMainLooper()).post(new ErrorNotice(29, ctx, "暂无日志"));
                    return;
                }
                // Cleared before the thread starts, so a second click during the upload is
                // refused.
                D.j_2.b = false;

                AuthManager authManager = AuthManager.INSTANCE;
                String machine = authManager.getMachineId(ctx);
                String key = AuthManager.getOrderSn(ctx);
                // A missing order code becomes an empty string, so the URL still carries an empty
                // code= parameter.
                if (key != null) {
                    key = n3.f.Q(key).toString();
                } else {
                    key = "";
                }
                String version = "unknown";
                try {
                    PackageManager pm = ctx.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);

                    // Gives values such as "1.4(27)". Any failure, including a missing package or
                    // a platform without getLongVersionCode, leaves "unknown".
                    version = pi.versionName + "(" + pi.getLongVersionCode() + ")";
                } catch (Throwable t) {
                }
                StringBuilder sb = new StringBuilder();
                sb.append(ctx.getString(R.string.report_server_url) + "/api/seller_helper/upload_log.php?machine=");
                sb.append(machine);
                sb.append("&code=");
                sb.append(key);
                sb.append("&ver=");
                sb.append(version);
                // The result has the form
                // <report_server_url>/api/seller_helper/upload_log.php?machine=M&code=K&ver=V.
                String url = sb.toString();

                // The upload runs on its own thread, so onClick returns at once.
                new Thread(new BackgroundTask(url, file, ctx, 17)).start();
                return;
            case 1:
                R1.d_2 holder1 = (R1.d_2) target;
                EditText editText1 = holder1.i;
                if (editText1 == null) {
                    return;
                }
                // Clears the existing Editable in place rather than replacing it, then calls q()
                // on the holder.
                Editable text1 = editText1.getText();
                if (text1 != null) {
                    text1.clear();
                }

                holder1.q();
                return;
            case 2:
                ((R1.k_2) target).u();
                return;
            case 3:
                R1.x_2 holder2 = (R1.x_2) this.target;

                TextView textView = holder2.f;
                if (textView == null) {
                    return;
                }
                // Read before the toggle and set again after it, so the cursor stays where it was.
                // A value of -1 means no selection and is not restored.
                int selectionEnd = textView.getSelectionEnd();
                TextView textView2 = holder2.f;
                // Masked text becomes plain; anything else becomes masked.
                if (textView2 != null && (textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                    holder2.f.setTransformationMethod(null);
                } else {
                    holder2.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (selectionEnd >= 0) {
                    holder2.f.setSelection(selectionEnd);
                }
                holder2.q();
                return;
            default:
                com.google.android.material.datepicker.l_2 picker =
                        (com.google.android.material.datepicker.l_2) this.target;
                picker.h();
                return;
        }
    }
}
