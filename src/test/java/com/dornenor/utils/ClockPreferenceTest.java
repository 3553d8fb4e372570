/*
 * Opens the clock style picker of the wallpaper settings screen and taps a cell of its six-cell
 * grid. It then checks the stored int, the row's icon, the running wallpaper and the saved state.
 * pick leaves the dialog open so that each test can close it with OK, Cancel or back. Style
 * colours are sampled by face at a point the hands do not cover.
 */
package com.dornenor.utils;

import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.idle;
import static com.dornenor.android.demo.clockwallpaper.Frames.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.GridView;

import com.dornenor.android.demo.clockwallpaper.BitmapSurfaceHolder;
import com.dornenor.android.demo.clockwallpaper.ClockLauncher;
import com.dornenor.android.demo.clockwallpaper.ClockWallpaperService;
import com.dornenor.android.demo.clockwallpaper.R;
import com.dornenor.android.demo.clockwallpaper.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The clock style entry of the wallpaper's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ClockPreferenceTest {

	private SettingsActivity activity;
	private ClockPreference preference;
	private SharedPreferences settings;

	@Before
	@SuppressWarnings("deprecation")
	public void setUp() {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		preference = (ClockPreference) activity.findPreference("pref_ClockIndex");
		// This is the file the wallpaper screen writes, and the tests read it to see what OK
		// stored.
		settings = activity.getSharedPreferences("makarovsoftwareclockwallpapersettings", 0);
	}

	/** Taps the row, then the style's cell of the picker's grid. */
	@SuppressWarnings("deprecation")
	private AlertDialog pick(int style) {
		preference.performClick(activity.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// Styles are indices 0 to 5, and style serves as both position and id.
		assertEquals(6, grid.getAdapter().getCount());
		grid.performItemClick(null, style, style);
		return dialog;
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** A point of the face beyond the hands' reach, in a clock of that size at (left, top). */
	private static int face(Bitmap bitmap, int left, int top, int size) {
		// Samples 17.5% across and 82.5% down the clock box. For the 408 clock at (36, 61) that is
		// (107, 397), and for the 96 icon it is (16, 79).
		return bitmap.getPixel(left + (int) (size * 0.175), top + (int) (size * 0.825));
	}

	@Test
	public void okStoresTheTappedStyle_theRowAndTheRunningWallpaperShowIt() {
		// An analog clock on a gray background makes the sampled point show the face colour, and
		// the first assert checks the colour before any pick.
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putBoolean("pref_AnalogClock", true).commit();
		BitmapSurfaceHolder surface = ClockLauncher.startEngine(Robolectric.setupService(ClockWallpaperService.class), 480, 800);
		assertTrue(near(face(surface.bitmap, 36, 61, 408), 0xFF2E8B57));

		// OK stores the index and updates the icon, and after idle the running wallpaper shows
		// style 3's colour.
		tap(pick(3), AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, settings.getInt("pref_ClockIndex", -1));
		Bitmap icon = ((BitmapDrawable) preference.getIcon()).getBitmap();
		assertTrue(near(face(icon, 0, 0, 96), 0xFF90A4AE));
		idle(200);
		assertTrue(near(face(surface.bitmap, 36, 61, 408), 0xFF90A4AE));
	}

	@Test
	public void cancelBackAndARefusingListenerKeepTheOldStyle() {
		tap(pick(2), AlertDialog.BUTTON_NEGATIVE);
		pick(2).cancel();
		idle(0);
		// A listener that returns false vetoes the change, so even OK keeps the old style.
		preference.setOnPreferenceChangeListener((p, value) -> false);
		tap(pick(2), AlertDialog.BUTTON_POSITIVE);
		// Both the stored int and the field stay at 0 after all three closings.
		assertEquals(0, settings.getInt("pref_ClockIndex", -1));
		assertEquals(0, preference.clockStyle);
	}

	@Test
	public void unpersistedStyleRoundTripsThroughAParcel() {
		// Without persistence, OK changes only the field, so the saved instance state must carry
		// the style.
		preference.setPersistent(false);
		tap(pick(5), AlertDialog.BUTTON_POSITIVE);
		Bundle saved = new Bundle();
		preference.saveHierarchyState(saved);
		// Writing to a Parcel and reading it back sends the saved state through real
		// serialization.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());

		ClockPreference fresh = new ClockPreference(activity, null);
		// Saved hierarchy state is matched by key, so the fresh preference needs the same key to
		// find it.
		fresh.setKey("pref_ClockIndex");
		fresh.setPersistent(false);
		fresh.restoreHierarchyState(restored);
		assertEquals(5, fresh.clockStyle);
		// The settings file still holds 0, because nothing was written.
		assertEquals(0, settings.getInt("pref_ClockIndex", -1));
	}

}
