package app.activity;

import androidx.activity.result.ActivityResultLauncher;

/**
 * The ActivityResultLauncher a fragment registers, under the name the records tab holds it by:
 * a(input) launches the request.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class AuthResultCallback {
    public final ActivityResultLauncher launcher;

    public AuthResultCallback(ActivityResultLauncher launcher) {
        this.launcher = launcher;
    }

    public final void a(Object input) {
        launcher.launch(input);
    }
}
