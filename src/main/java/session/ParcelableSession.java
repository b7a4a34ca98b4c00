/*
 * The Parcelable constructor wraps a super state when the view saves. The Parcel constructor reads
 * it back with the given class loader, both by way of OrderSelection.
 */
package session;

import android.os.Parcel;
import android.os.Parcelable;

import state.OrderSelection;

/**
 * A library view's saved state, built by state.StateCreator (which library class it stands for is
 * not known). It holds only the super state.
 */
public class ParcelableSession extends OrderSelection {
    public ParcelableSession(Parcelable superState) {
        super(superState);
    }

    public ParcelableSession(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
