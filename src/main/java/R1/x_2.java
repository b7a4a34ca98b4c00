/*
 * Shaped like d_2: a public, mutable EditText field that starts null and an abstract refresh
 * method.
 */
package R1;

import android.widget.EditText;

/**
 * Material's textfield PasswordToggleEndIconDelegate under its short name (package-private in the
 * library): f is the field's EditText, q() refreshes the end icon. Only ClickActionListener's
 * library kind 3 names it.
 */
public abstract class x_2 {
    public EditText f;

    public abstract void q();
}
