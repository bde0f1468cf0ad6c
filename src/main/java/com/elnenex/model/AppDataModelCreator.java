/*
 * Parcelable factory that rebuilds an AppDataModel through its Parcel constructor and allocates
 * typed AppDataModel arrays of the requested length.
 */
package com.elnenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnenex.model.X8DataModel.AppDataModel;

final class AppDataModelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new AppDataModel(parcel);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new AppDataModel[n];
    }
}
