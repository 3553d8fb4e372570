package com.dornenor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Date;

/**
 * Stores the analog clock style (0 to 5) and shows it as the row's icon. A click opens
 * ClockPickerDialog; its OK reaches ClockPreferenceListener.
 */
public final class ClockPreference extends Preference {

	int clockStyle = 0;

	public ClockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		new ClockPickerDialog(getContext(), this.clockStyle, new ClockPreferenceListener(this)).dialog.show();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			this.clockStyle = getPersistedInt(0);
		} else {
			this.clockStyle = (Integer) defaultValue;
			persistInt(this.clockStyle);
		}
		showStyleAsIcon(this);
	}

	/**
	 * Shows the style in the preference's row: the face ClockFaceRenderer draws for it, as the
	 * picker draws its preview.
	 */
	static void showStyleAsIcon(ClockPreference preference) {
		ClockFaceRenderer cfr = new ClockFaceRenderer();
		cfr.context = preference.getContext();
		cfr.setStyle(preference.clockStyle);
		preference.setIcon(new BitmapDrawable(preference.getContext().getResources(), cfr.render(new Date(), 96, 96)));
	}

	// Overridden so that ClockPreferenceListener, in this package, can reach them.
	@Override
	protected boolean callChangeListener(Object newValue) { return super.callChangeListener(newValue); }

	@Override
	protected boolean persistInt(int value) { return super.persistInt(value); }

	@Override
	protected void notifyChanged() { super.notifyChanged(); }

	/** A persisted style lives in the settings file; only an unpersisted one is kept here. */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			return superState;
		}
		SavedState state = new SavedState(superState);
		state.clockStyle = this.clockStyle;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		this.clockStyle = saved.clockStyle;
		showStyleAsIcon(this);
	}

	static class SavedState extends BaseSavedState {

		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

		int clockStyle;

		SavedState(Parcel source) {
			super(source);
			this.clockStyle = source.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.clockStyle);
		}

	}

}
