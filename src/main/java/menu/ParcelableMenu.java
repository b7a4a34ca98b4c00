/*
 * The save path wraps the view's super state through the Parcelable constructor. The restore path
 * reads it back from a Parcel with the supplied class loader, both by way of OrderSelection.
 */
package menu;

import android.os.Parcel;
import android.os.Parcelable;

import state.OrderSelection;

/**
 * A library view's saved state, built by state.StateCreator (which library class it stands for is
 * not known). It holds only the super state.
 */
public class ParcelableMenu extends OrderSelection {
    public ParcelableMenu(Parcelable superState) {
        super(superState);
    }

    public ParcelableMenu(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
