/*
 * Abstract base for the saved-state classes. EMPTY is the shared marker a view returns when it has
 * nothing to save, and both constructors pass straight through to AbsSavedState.
 */
package state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

/**
 * customview's AbsSavedState: EMPTY is its EMPTY_STATE, and the saved states that StateCreator
 * builds extend it.
 */
public abstract class OrderSelection extends AbsSavedState {
    public static final AbsSavedState EMPTY = AbsSavedState.EMPTY_STATE;

    protected OrderSelection(Parcelable superState) {
        super(superState);
    }

    protected OrderSelection(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
