/*
 * Forwards the dispatcher's back press to b(); handleOnBackPressed is final, so subclasses cannot
 * route around b().
 */
package androidx.activity;

/** OnBackPressedCallback under its short name: subclasses write b(), the back-press handler. */
public abstract class r_2 extends OnBackPressedCallback {
    public r_2(boolean enabled) {
        super(enabled);
    }

    public abstract void b();

    @Override
    public final void handleOnBackPressed() {
        b();
    }
}
