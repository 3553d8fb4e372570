package com.dornenor.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text entry that stores what is typed as an int under its key, as the renderers read it with
 * getInt: colour keys (pref_*Color) as #AARRGGBB, the others as a whole number. Text that is no
 * such number leaves the stored value as it was.
 */
public final class IntPreference extends EditTextPreference {

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isColor() {
		return getKey().endsWith("Color");
	}

	private Integer parse(String text) {
		try {
			if (!isColor()) {
				return Integer.parseInt(text.trim());
			}
			return text.matches("#[0-9A-Fa-f]{8}") ? Integer.parseUnsignedInt(text.substring(1), 16) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private String format(int value) {
		return isColor() ? String.format("#%08X", value) : Integer.toString(value);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		setText(restorePersistedValue ? format(getPersistedInt(0)) : (String) defaultValue);
	}

	/** Keeps and stores the text only when it is a number, in the form the entry shows it. */
	@Override
	public void setText(String text) {
		Integer value = parse(text);
		if (value != null) {
			super.setText(format(value));
		}
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(parse(value));
	}

}
