/*
 * Parcelable creator that rebuilds DownloadProgressButton.SavedState from a Parcel and allocates
 * typed arrays of it, as Android's state restore requires.
 */
package com.elnenex.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<DownloadProgressButton.SavedState> {
    
    @Override
    public final DownloadProgressButton.SavedState createFromParcel(final Parcel in) {
        return new DownloadProgressButton.SavedState(in, (byte) 0);
    }
    
    @Override
    public final DownloadProgressButton.SavedState[] newArray(final int size) {
        return new DownloadProgressButton.SavedState[size];
    }
}
