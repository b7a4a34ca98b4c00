package base;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.activity.result.ActivityResultRegistry;

/**
 * AppCompatActivity, with the two ComponentActivity members the app's own
 * registerForActivityResult code reads: the activity's result registry and the counter that makes
 * each registry key unique ("activity_rq#" + n).
 */
public abstract class BaseActivity extends app.compat.CompatActivity {
    public final ActivityResultRegistry activityResultRegistry = getActivityResultRegistry();
    public final AtomicInteger nextLocalRequestCode = new AtomicInteger();

    public BaseActivity() {
        super();
    }
}
