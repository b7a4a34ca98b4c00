package app.auth;

import androidx.activity.r_2;

public final class BackPressCallback extends r_2 {

    public BackPressCallback(boolean z) {
        super(z);
    }

    // Consumes the back press without doing anything.
    @Override
    public final void b() {
    }
}
