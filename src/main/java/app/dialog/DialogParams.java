/*
 * Collects a dialog's settings as plain public fields and copies them onto an AlertDialog.Builder
 * in one applyTo call. Each field is applied only when it differs from its unset value, so
 * anything set on the builder beforehand stays as it was wherever this object is left unset.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * androidx.appcompat's AlertController.AlertParams as the readable call sites set it: the values
 * app.compat.AlertBuilder applies to its AlertDialog.Builder when the dialog is created. Unset
 * fields leave the builder as it is.
 */
public class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public View view;
    public boolean cancelable = true;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemClickListener;
    public int checkedItem = -1;
    public boolean singleChoice;

    public final void applyTo(AlertDialog.Builder builder) {
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        if (items != null) {
            // With items set, singleChoice picks the list kind: checkedItem -1 preselects no row.
            // When items is null, singleChoice, checkedItem and itemClickListener are all ignored.
            if (singleChoice) {
                builder.setSingleChoiceItems(items, checkedItem, itemClickListener);
            } else {
                builder.setItems(items, itemClickListener);
            }
        }
        // Builders are cancelable by default, so only false needs passing on.
        if (!cancelable) {
            builder.setCancelable(false);
        }
    }
}
