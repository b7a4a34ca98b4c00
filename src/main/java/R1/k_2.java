/*
 * Holds no state; subclasses supply the one abstract method.
 */
package R1;

/**
 * Material's textfield DropdownMenuEndIconDelegate under its short name (package-private in the
 * library): u() toggles the dropdown. Only ClickActionListener's library kind 2 names it.
 */
public abstract class k_2 {
    public abstract void u();
}
