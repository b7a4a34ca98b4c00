/*
 * Holds the five views of the status layout in final fields, set once by the constructor in the
 * order given. It looks up no views itself, so the caller must pass each view in its matching
 * parameter slot. The fields are public and never null-checked here.
 */
package app.camera;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

/**
 * View binding of the status tab's layout fragment_status (StatusFragment looks the views up):
 * the activation row, the start/stop session buttons and the activation state text.
 */
public final class StatusBinding {
    public final ConstraintLayout root;
    public final LinearLayout settingsRow;
    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;
    public final TextView statusText;

    public StatusBinding(ConstraintLayout root, LinearLayout settingsRow, MaterialButton primaryButton, MaterialButton secondaryButton, TextView statusText) {
        this.root = root;
        this.settingsRow = settingsRow;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.statusText = statusText;
    }
}
