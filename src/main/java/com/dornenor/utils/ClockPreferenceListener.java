/*
 * Applies a style chosen in the picker to a ClockPreference.
 */
package com.dornenor.utils;

final class ClockPreferenceListener implements OnClockSelectedListener {

	final ClockPreference preference;
	
	ClockPreferenceListener(ClockPreference preference) { this.preference = preference; }
	
	@Override
	public final void onClockSelected(int style) {
		// Only when the change listener accepts the value is it stored, shown as the icon,
		// persisted and then announced, in that order.
		if (preference.callChangeListener(style)) {
			preference.clockStyle = style;
			ClockPreference.showStyleAsIcon(preference);
			preference.persistInt(preference.clockStyle);
			preference.notifyChanged();
		}
	}
}
