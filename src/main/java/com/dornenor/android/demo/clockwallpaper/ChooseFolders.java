/*
 * onCreate queries the media store for each image's bucket id and name and keeps one FolderItem
 * per bucket. It shows them as a multiple-choice list and checks those whose ids appear in the
 * pref_folders value of settingsName. Clicks go to whatever listener itemClickListener returns,
 * which a subclass can replace. storeCheckedFolders turns the list's checked rows back into the
 * stored string.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dornenor.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the media store's image folders; the checked ones are the wallpaper's slideshow folders,
 * stored as ';'-joined bucket ids under pref_folders.
 */
public class ChooseFolders extends ListActivity {

	/** The settings file that pref_folders is stored in. */
	String settingsName = "makarovsoftwareclockwallpapersettings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.trackScreen(getClass().getSimpleName(), this);
		ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
		// The query returns one row per image, so a bucket holding three images gives three rows;
		// add returns false for the second and third, and only the first row makes a FolderItem.
		HashSet<Integer> seen = new HashSet<Integer>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME }, null, null, null);
		// A null cursor leaves folders empty, so the list shows no rows and nothing is checked.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (seen.add(cursor.getInt(0))) { folders.add(new FolderItem(this, cursor.getInt(0), cursor.getString(1))); }
			}
			cursor.close();
		}
		// The adapter wraps this same folders list, so list position i and folders.get(i) are the
		// same folder in the checking loop below.
		setListAdapter(new ArrayAdapter<FolderItem>(this, android.R.layout.simple_list_item_multiple_choice, folders));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// An empty stored value splits into a single empty string that matches no id, so nothing
		// is checked; "12;40" gives ["12", "40"].
		List<String> stored = Arrays.asList(getSharedPreferences(settingsName, MODE_PRIVATE).getString("pref_folders", "").split(";"));
		for (int i = 0; i < folders.size(); i++) {
			// Ids are compared as strings against the split pieces, so bucket 12 is checked only
			// when "12" is one whole piece.
			list.setItemChecked(i, stored.contains(String.valueOf(folders.get(i).id)));
		}
		list.setOnItemClickListener(itemClickListener());
	}

	AdapterView.OnItemClickListener itemClickListener() { return new ChooseFoldersItemClickListener(this); }

	/**
	 * Stores the checked folders' bucket ids, ';'-joined; none checked stores "", which means all
	 * images.
	 */
	static void storeCheckedFolders(ChooseFolders activity) {
		ListView list = activity.getListView();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.isItemChecked(i)) {
				// The separator goes only between ids: checked buckets 12 and 40 give "12;40", and
				// a single one gives "12".
				if (ids.length() > 0) { ids.append(';'); }
				ids.append(((FolderItem) list.getItemAtPosition(i)).id);
			}
		}
		// The file comes from the activity's settingsName, so the same static method writes the
		// full-screen clock's file when called for FSChooseFolders; commit writes before
		// returning.
		activity.getSharedPreferences(activity.settingsName, MODE_PRIVATE).edit().putString("pref_folders", ids.toString()).commit();
	}

}
