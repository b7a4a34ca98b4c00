/*
 * Restores saved fragment state from a Parcel, passing the class loader through to the superclass.
 */
package androidx.fragment.app;

import android.os.Parcel;

/** fragment's Fragment.SavedState under its short name (read back by state.StateCreator). */
public final class H_2 extends Fragment.SavedState {
    public H_2(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
