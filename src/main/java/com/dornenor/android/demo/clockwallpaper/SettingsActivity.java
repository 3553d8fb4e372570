/*
 * Points the preference manager at settingsName before inflating R.xml.settings, so every entry
 * reads and writes that file. Subclasses set settingsName and foldersActivity in their
 * constructor, which runs before onCreate. The folders entry opens foldersActivity. The image
 * entry starts the system picker, and onActivityResult stores the picked URI under
 * clockwallpaper_imageURI.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import com.dornenor.utils.AnalyticsTracker;

/**
 * The wallpaper's settings screen (its settingsActivity); it writes the wallpaper's settings file.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * The wallpaper's own file; FSSettingsActivity replaces this value and foldersActivity below.
	 */
	String settingsName = "makarovsoftwareclockwallpapersettings";
	Class<? extends ChooseFolders> foldersActivity = ChooseFolders.class;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.trackScreen(getClass().getSimpleName(), this);
		// This must come before addPreferencesFromResource; inflated preferences would otherwise
		// bind to the default settings file.
		getPreferenceManager().setSharedPreferencesName(settingsName);
		addPreferencesFromResource(R.xml.settings);
		findPreference("pref_folders").setIntent(new Intent(this, foldersActivity));
		findPreference("clockwallpaper_imageURI").setOnPreferenceClickListener(this);
		// The backgrounds and the folder list read the media store.
		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		// Runtime permission requests exist only from API 23; on older releases the install-time
		// grant applies and nothing is asked.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, 0);
		}
	}

	/** The image entry: the system picker chooses an image of the media store. */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Request code 0; onActivityResult does not check the code, because this is the only
		// activity it starts for a result.
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result without data leaves the stored URI as it was.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			getPreferenceManager().getSharedPreferences().edit().putString("clockwallpaper_imageURI", data.getData().toString()).commit();
		}
	}

}
