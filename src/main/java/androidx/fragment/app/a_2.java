package androidx.fragment.app;

/**
 * BackStackRecord under its shrunk name: the transaction fm.beginTransaction() starts, with the
 * operations the app uses.
 */
public final class a_2 {
    public final FragmentTransaction transaction;

    public a_2(FragmentManager fragmentManager) {
        this.transaction = fragmentManager.beginTransaction();
    }

    /** doAddOp(containerId, fragment, tag, opcmd); opcmd 1 is add. */
    public final void c(int containerViewId, Fragment fragment, String tag, int opcmd) {
        if (opcmd != 1) {
            throw new IllegalArgumentException("Unsupported op " + opcmd);
        }
        transaction.add(containerViewId, fragment, tag);
    }

    /** hide */
    public final void h(Fragment fragment) {
        transaction.hide(fragment);
    }

    /** show */
    public final void i(Fragment fragment) {
        transaction.show(fragment);
    }

    /** commitInternal: commitAllowingStateLoss when allowStateLoss, else commit. Returns the id. */
    public final int f(boolean allowStateLoss, boolean unused) {
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
