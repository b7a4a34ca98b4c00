/*
 * Parcelable creator whose fixed type picks which class it reads and allocates. Both
 * createFromParcel methods and newArray share one mapping. Type 0 yields the shared
 * OrderSelection.EMPTY. Types 1 to 10 build ParcelableState, ParcelableSession, ParcelableMeta,
 * ParcelableRect, ParcelableFrame, ParcelableConfig, H_2, ParcelableMenu, ParcelableBundle and
 * ParcelableTag, in that order. Any other type builds ParcelableFallback. The one-argument version
 * reads with a null class loader, while the two-argument version passes its loader on.
 */
package state;

import session.ParcelableSession;

import meta.ParcelableMeta;

import geometry.ParcelableRect;

import frame.ParcelableFrame;

import settings.ParcelableConfig;

import session.ParcelableState;

import androidx.fragment.app.H_2;

import menu.ParcelableMenu;

import bundle.ParcelableBundle;

import tag.ParcelableTag;

import fallback.ParcelableFallback;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Set at construction and never changed; values outside 0 to 10, negative ones included, all
     * map to ParcelableFallback.
     */
    public final int type;

    public StateCreator(int type) {
        this.type = type;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        Parcelable readParcelable;
        switch (this.type) {
            case 0:
                // A null loader makes Android use its default class loader for this nested read.
                readParcelable = parcel.readParcelable(null);
                if (readParcelable == null) {
                    // Only a null nested value is accepted, so every type-0 record comes back as
                    // the same EMPTY instance rather than a new object.
                    return OrderSelection.EMPTY;
                }
                // Any non-null nested value fails the read with IllegalStateException.
                throw new IllegalStateException("superState must be null");
            case 1:
                return new ParcelableState(parcel, null);
            case 2:
                return new ParcelableSession(parcel, null);
            case 3:
                return new ParcelableMeta(parcel, null);
            case 4:
                return new ParcelableRect(parcel, null);
            case 5:
                return new ParcelableFrame(parcel, null);
            case 6:
                return new ParcelableConfig(parcel, null);
            case 7:
                return new H_2(parcel, null);
            case 8:
                return new ParcelableMenu(parcel, null);
            case 9:
                return new ParcelableBundle(parcel, null);
            case 10:
                return new ParcelableTag(parcel, null);
            default:
                return new ParcelableFallback(parcel, null);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                return new OrderSelection[size];
            case 1:
                return new ParcelableState[size];
            case 2:
                return new ParcelableSession[size];
            case 3:
                return new ParcelableMeta[size];
            case 4:
                return new ParcelableRect[size];
            case 5:
                return new ParcelableFrame[size];
            case 6:
                return new ParcelableConfig[size];
            case 7:
                return new H_2[size];
            case 8:
                return new ParcelableMenu[size];
            case 9:
                return new ParcelableBundle[size];
            case 10:
                return new ParcelableTag[size];
            default:
                return new ParcelableFallback[size];
        }
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable;
        switch (this.type) {
            case 0:
                readParcelable = parcel.readParcelable(classLoader);
                if (readParcelable == null) {
                    return OrderSelection.EMPTY;
                }
                throw new IllegalStateException("superState must be null");
            case 1:
                return new ParcelableState(parcel, classLoader);
            case 2:
                return new ParcelableSession(parcel, classLoader);
            case 3:
                return new ParcelableMeta(parcel, classLoader);
            case 4:
                return new ParcelableRect(parcel, classLoader);
            case 5:
                return new ParcelableFrame(parcel, classLoader);
            case 6:
                return new ParcelableConfig(parcel, classLoader);
            case 7:
                return new H_2(parcel, classLoader);
            case 8:
                return new ParcelableMenu(parcel, classLoader);
            case 9:
                return new ParcelableBundle(parcel, classLoader);
            case 10:
                return new ParcelableTag(parcel, classLoader);
            default:
                return new ParcelableFallback(parcel, classLoader);
        }
    }
}
