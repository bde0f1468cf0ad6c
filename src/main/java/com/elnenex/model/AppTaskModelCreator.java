/*
 * Parcelable factory for AppTaskModel: createFromParcel uses the Parcel constructor, and newArray
 * returns a typed array of n null slots.
 */
package com.elnenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnenex.model.X8DataModel.AppTaskModel;

final class AppTaskModelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new AppTaskModel(parcel);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new AppTaskModel[n];
    }
}
