package com.dornenor.android.demo.clockwallpaper;

/**
 * The full-screen clock's settings screen, opened from MainActivity's options menu; it writes that
 * program's settings file and opens its folder choice.
 */
public final class FSSettingsActivity extends SettingsActivity {

	public FSSettingsActivity() {
		settingsName = "makarovsoftwarefsclockwallpapersettings";
		foldersActivity = FSChooseFolders.class;
	}

}
