/*
 * Holds dialog settings as plain public fields that callers write directly. applyTo copies only
 * the fields that are set onto an AlertDialog.Builder. e.f calls it from create, so the values
 * take effect just before the dialog is built.
 */
package e;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * androidx.appcompat's AlertController.AlertParams under its short name: the values a dialog is
 * built from, set as fields and applied to a real AlertDialog.Builder when e.f shows it.
 */
public final class b_2 {
    /** mContext */
    public final Context a;
    /** mTitle */
    public CharSequence d;
    /** mMessage */
    public CharSequence f;
    /** mPositiveButtonText and mPositiveButtonListener */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** mNegativeButtonText and mNegativeButtonListener */
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    /** mCancelable */
    public boolean k = true;
    /** mView, with its spacing left/top/right/bottom (q..t) used when u (mViewSpacingSpecified) */
    public View p;
    public int q;
    public int r;
    public int s;
    public int t;
    public boolean u;

    public b_2(Context context) {
        this.a = context;
    }

    /**
     * Each null field is skipped, so an unset value leaves what the builder already had. The
     * spacing overload of setView is the deprecated call that the suppression covers.
     */
    @SuppressWarnings("deprecation")
    final void applyTo(AlertDialog.Builder builder) {
        if (d != null) {
            builder.setTitle(d);
        }
        if (f != null) {
            builder.setMessage(f);
        }
        if (g != null) {
            builder.setPositiveButton(g, h);
        }
        if (i != null) {
            builder.setNegativeButton(i, j);
        }
        if (p != null) {
            if (u) {
                builder.setView(p, q, r, s, t);
            } else {
                builder.setView(p);
            }
        }
        // k starts true, so cancelable is only touched to turn it off; while k stays true the
        // builder keeps its own setting.
        if (!k) {
            builder.setCancelable(false);
        }
    }
}
