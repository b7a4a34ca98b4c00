/*
 * Leaves i null until a subclass or caller assigns it, and leaves q abstract for a subclass to
 * supply.
 */
package R1;

import android.widget.EditText;

/**
 * Material's textfield ClearTextEndIconDelegate under its short name (package-private in the
 * library, so not reachable): i is the field's EditText, q() refreshes the end icon. Only
 * ClickActionListener's library kind 1 names it; the app creates none.
 */
public abstract class d_2 {
    public EditText i;

    public abstract void q();
}
