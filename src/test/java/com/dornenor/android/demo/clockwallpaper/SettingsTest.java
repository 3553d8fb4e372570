/*
 * Exercises the wallpaper's settings screen, the full-screen settings screen, their folder pickers
 * and the image picker against MediaStoreStandIn. Each test checks what a screen writes to its own
 * preference file and what a started wallpaper engine then draws. Every test gets a fresh
 * temporary folder, which setUp serves as the media store. Pixels are read at (240, 700) of a 480
 * by 800 frame, where the tests expect the background colour.
 */
package com.dornenor.android.demo.clockwallpaper;

import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.idle;
import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.startEngine;
import static com.dornenor.android.demo.clockwallpaper.Frames.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The two settings screens and their folder choices. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

	/**
	 * Each image file below this root is one media store row, bucketed by its parent folder, and
	 * rows are numbered in path order.
	 */
	@Rule public TemporaryFolder images = new TemporaryFolder();

	private SharedPreferences wallpaper;
	private SharedPreferences fullScreen;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreStandIn.serve(images.getRoot());
		// There are two separate preference files, one per screen, and the tests read them
		// directly to prove that a screen writes only its own.
		wallpaper = RuntimeEnvironment.getApplication().getSharedPreferences("makarovsoftwareclockwallpapersettings", 0);
		fullScreen = RuntimeEnvironment.getApplication().getSharedPreferences("makarovsoftwarefsclockwallpapersettings", 0);
	}

	@Test
	public void folderChoiceStoresTheCheckedFolders_theWallpaperDrawsOnlyThem() throws Exception {
		File beach = image(images.getRoot(), "beach", Color.RED).getParentFile();
		File forest = image(images.getRoot(), "forest", Color.BLUE).getParentFile();
		ListView list = Robolectric.buildActivity(ChooseFolders.class).setup().get().getListView();
		assertEquals(2, list.getCount());
		assertEquals("forest", list.getItemAtPosition(1).toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// A single checked folder is stored as its bucket id in decimal text, the hash of the
		// folder's lower-case path as MediaStoreStandIn.bucketId computes it.
		assertEquals(String.valueOf(MediaStoreStandIn.bucketId(forest)), wallpaper.getString("pref_folders", null));

		// A new picker instance must read the choice back from the file and check only row 1.
		ListView reopened = Robolectric.buildActivity(ChooseFolders.class).setup().get().getListView();
		assertTrue(reopened.isItemChecked(1));
		assertFalse(reopened.isItemChecked(0));
		// With only forest chosen, the engine's background comes from the blue image.
		assertEquals(Color.BLUE, startEngine(Robolectric.setupService(ClockWallpaperService.class), 480, 800).bitmap.getPixel(240, 700));

		ListView fsList = Robolectric.buildActivity(FSChooseFolders.class).setup().get().getListView();
		fsList.performItemClick(fsList.getChildAt(0), 0, 0);
		fsList.performItemClick(fsList.getChildAt(1), 1, 1);
		// Several folders are joined as bucket ids in row order, separated by ';' with no trailing
		// separator.
		assertEquals(MediaStoreStandIn.bucketId(beach) + ";" + MediaStoreStandIn.bucketId(forest), fullScreen.getString("pref_folders", null));
		// Clicking both rows again unchecks them, and the empty choice is stored as an empty
		// string rather than removed.
		fsList.performItemClick(fsList.getChildAt(0), 0, 0);
		fsList.performItemClick(fsList.getChildAt(1), 1, 1);
		assertEquals("", fullScreen.getString("pref_folders", null));
		// The full-screen picker leaves the wallpaper's file untouched.
		assertEquals(String.valueOf(MediaStoreStandIn.bucketId(forest)), wallpaper.getString("pref_folders", null));
	}

	@Test
	public void eachScreenWritesItsOwnFileAndOpensItsOwnFolderChoice() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 0 of the main screen starts the full-screen settings, and its intent is handed
		// to the built activity.
		shadowOf(main).clickMenuItem(0);
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(FSSettingsActivity.class.getName(), menu.getComponent().getClassName());

		SettingsActivity fs = Robolectric.buildActivity(FSSettingsActivity.class, menu).setup().get();
		((CheckBoxPreference) fs.findPreference("clockwallpaper_Showseconds")).performClick(fs.getPreferenceScreen());
		// The checkbox lands in the full-screen file only, and the wallpaper file keeps its
		// default of false.
		assertTrue(fullScreen.getBoolean("clockwallpaper_Showseconds", false));
		assertFalse(wallpaper.getBoolean("clockwallpaper_Showseconds", false));
		// Each screen's folder row starts that screen's own folder picker.
		fs.findPreference("pref_folders").performClick(fs.getPreferenceScreen());
		assertEquals(FSChooseFolders.class.getName(), shadowOf(fs).getNextStartedActivity().getComponent().getClassName());

		SettingsActivity own = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference seconds = (CheckBoxPreference) own.findPreference("clockwallpaper_Showseconds");
		// The box is unchecked because the earlier click wrote to the other file.
		assertFalse(seconds.isChecked());
		seconds.performClick(own.getPreferenceScreen());
		assertTrue(wallpaper.getBoolean("clockwallpaper_Showseconds", false));
		own.findPreference("pref_folders").performClick(own.getPreferenceScreen());
		assertEquals(ChooseFolders.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedImageIsStoredAndDrawnInOneImageMode() throws Exception {
		image(images.getRoot(), "beach", Color.RED);
		image(images.getRoot(), "forest", Color.BLUE);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The image row starts a pick for result instead of opening a dialog.
		settings.findPreference("clockwallpaper_imageURI").performClick(settings.getPreferenceScreen());
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri forest = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(forest));
		// The returned URI is kept in its full string form.
		assertEquals(forest.toString(), wallpaper.getString("clockwallpaper_imageURI", null));

		// The oneimage mode draws the picked image, so the frame turns blue, and commit finishes
		// the write before the engine starts.
		wallpaper.edit().putString("clockwallpaper_BackGrounds", "oneimage").commit();
		assertEquals(Color.BLUE, startEngine(Robolectric.setupService(ClockWallpaperService.class), 480, 800).bitmap.getPixel(240, 700));
	}

	@Test
	public void numberEntriesStoreInts_theRunningWallpaperDrawsTheTypedColour() {
		wallpaper.edit().putString("clockwallpaper_BackGrounds", "gray").commit();
		// The engine starts before any edit, so the test covers a running wallpaper picking up a
		// change.
		BitmapSurfaceHolder running = startEngine(Robolectric.setupService(ClockWallpaperService.class), 480, 800);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each entry shows its stored int as text (0 for the offset, #AARRGGBB for the colour) and
		// writes the typed text back as an int.
		assertEquals("0", type(settings, "pref_SecondTimeOffset", "-5"));
		assertEquals(-5, wallpaper.getInt("pref_SecondTimeOffset", 0));
		assertEquals("#FF777777", type(settings, "pref_BackgroundColor", "#FF20A040"));
		assertEquals(0xFF20A040, wallpaper.getInt("pref_BackgroundColor", 0));
		// Idle time lets the running engine redraw with the new colour.
		idle(400);
		assertEquals(0xFF20A040, running.bitmap.getPixel(240, 700));

		// Text that does not parse, here a three-digit colour or a word, is refused, and the
		// entries still show and store the previous values.
		assertEquals("#FF20A040", type(settings, "pref_BackgroundColor", "#123"));
		assertEquals("-5", type(settings, "pref_SecondTimeOffset", "five"));
		assertEquals(0xFF20A040, wallpaper.getInt("pref_BackgroundColor", 0));
		assertEquals(-5, wallpaper.getInt("pref_SecondTimeOffset", 0));
	}

	/** Opens the entry, types the text and presses OK; returns the text the entry showed on opening. */
	private static String type(SettingsActivity settings, String key, String text) {
		EditTextPreference entry = (EditTextPreference) settings.findPreference(key);
		entry.performClick(settings.getPreferenceScreen());
		// Reading the box before setText gives the text the dialog opened with.
		String shown = entry.getEditText().getText().toString();
		entry.getEditText().setText(text);
		((AlertDialog) entry.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs after OK so that the callers' asserts see the stored result.
		idle(0);
		return shown;
	}

}
