package com.dornenor.android.demo.clockwallpaper;

import android.widget.AdapterView;

/**
 * The full-screen clock's folder choice: the same list, stored in that program's settings file.
 */
public final class FSChooseFolders extends ChooseFolders {

	public FSChooseFolders() { settingsName = "makarovsoftwarefsclockwallpapersettings"; }

	@Override
	AdapterView.OnItemClickListener itemClickListener() { return new FSChooseFoldersItemClickListener(this); }

}
