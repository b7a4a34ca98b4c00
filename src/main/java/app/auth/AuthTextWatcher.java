/*
 * Forwards each finished edit in the watched fields to AuthActivity's refreshButtonState. The
 * before and during callbacks are left empty, so only the final text of an edit matters.
 */
package app.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.miriza.sellerhelper.ui.auth.AuthActivity;

public final class AuthTextWatcher implements TextWatcher {
    public final AuthActivity activity;

    public AuthTextWatcher(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = AuthActivity.DEFAULT_MODE;
        // The button state is worked out again after every change, so it tracks the current text.
        this.activity.refreshButtonState();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
