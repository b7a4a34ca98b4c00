/*
 * Extends AlertDialog.Builder with a separate params object that callers fill and that is applied
 * to the builder when a dialog is built.
 */
package app.compat;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * androidx.appcompat's AlertDialog.Builder with its params exposed: callers set title, message,
 * view and the other fields on params (also reachable as controller), which are applied when the
 * dialog is created; the set* methods and show() are the real builder's.
 */
public class AlertBuilder extends AlertDialog.Builder {
    public final AlertController controller;
    public final Object params;

    public AlertBuilder(Context context) {
        super(context);
        this.controller = new AlertController();
        this.params = controller;
    }

    @Override
    public AlertDialog create() {
        // Applying params before super.create() lets them reach the dialog built now. A change to
        // params after create() affects only a later create().
        controller.applyTo(this);
        return super.create();
    }
}
