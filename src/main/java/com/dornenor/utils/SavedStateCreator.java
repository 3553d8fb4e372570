package com.dornenor.utils;

import android.os.Parcel;
import android.os.Parcelable;

// Create the class and object required when reading from a Parcel
final class SavedStateCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) { return new ClockPreference.SavedState(parcel); }
	
    @Override
    public final Object[] newArray(int size) {
    	// The array is typed as SavedState so it can hold the restored entries.
    	return new ClockPreference.SavedState[size];
    }	
	
}
