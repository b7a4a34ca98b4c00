/*
 * The Parcelable constructor wraps the view's super state for saving. The Parcel constructor
 * restores it with the supplied class loader, both by way of OrderSelection.
 */
package settings;

import android.os.Parcel;
import android.os.Parcelable;

import state.OrderSelection;

/**
 * A library view's saved state, built by state.StateCreator (which library class it stands for is
 * not known). It holds only the super state.
 */
public class ParcelableConfig extends OrderSelection {
    public ParcelableConfig(Parcelable superState) {
        super(superState);
    }

    public ParcelableConfig(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
