/*
 * Adds no fields of its own. One constructor wraps a super state, the other rebuilds from a Parcel
 * with a class loader, and both pass straight to OrderSelection.
 */
package fallback;

import android.os.Parcel;
import android.os.Parcelable;

import state.OrderSelection;

/**
 * A library view's saved state, built by state.StateCreator (which library class it stands for is
 * not known). It holds only the super state.
 */
public class ParcelableFallback extends OrderSelection {
    public ParcelableFallback(Parcelable superState) {
        super(superState);
    }

    public ParcelableFallback(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
