/*
 * Gives subclasses the activity's back-press dispatcher through a small wrapper, whose a registers
 * a callback tied to a lifecycle owner.
 */
package e;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

/** androidx.appcompat's AppCompatActivity under its short name; a() is getOnBackPressedDispatcher(). */
public abstract class i_2 extends app.compat.CompatActivity {
    public i_2() {
        super();
    }

    /**
     * Builds a new wrapper on every call, but each one holds the same activity dispatcher, so
     * callbacks added through any of them land in one place.
     */
    public final BackDispatcher a() {
        return new BackDispatcher(getOnBackPressedDispatcher());
    }

    /** OnBackPressedDispatcher; a(owner, callback) is addCallback(owner, callback). */
    public static final class BackDispatcher {
        public final OnBackPressedDispatcher dispatcher;

        public BackDispatcher(OnBackPressedDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public final void a(LifecycleOwner owner, OnBackPressedCallback callback) {
            dispatcher.addCallback(owner, callback);
        }
    }
}
