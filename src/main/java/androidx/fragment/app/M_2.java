/*
 * Adds nothing to AppCompatActivity; its no-argument constructor only chains to the superclass
 * one.
 */
package androidx.fragment.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * FragmentActivity under its short name, as the app's activities are: an AppCompatActivity
 * (itself a FragmentActivity), which app.compat.CompatActivity extends.
 */
public abstract class M_2 extends AppCompatActivity {
    public M_2() {
        super();
    }
}
