/*
 * Base activity class of the app; its constructor only calls the superclass constructor.
 */
package app.compat;

/** androidx.appcompat's AppCompatActivity, the base of every activity of the app. */
public abstract class CompatActivity extends androidx.fragment.app.M_2 {
    public CompatActivity() {
        super();
    }
}
