/*
 * Robolectric tests of MainActivity. launch builds the activity through setup and idles 200 ms, so
 * the renderer has drawn before the tests read the full-screen surface, the App's tracker or the
 * apprater preferences. setUp serves a fresh image folder and opens the full-screen clock's own
 * settings file. tearDown restores the time zone that slideshowIntervalUnits shifts. The
 * rate-prompt tests seed the rater counters so the prompt is due, then call
 * AppRater.showRateDialogIfDue until a dialog shows.
 */
package com.dornenor.android.demo.clockwallpaper;

import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.battery;
import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.fullScreen;
import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.idle;
import static com.dornenor.android.demo.clockwallpaper.Frames.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.TimeZone;

/** The full-screen clock as the launcher starts it, with its rate prompt and screen tracking. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule public TemporaryFolder images = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before any test changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private SharedPreferences settings;
	private SharedPreferences rater;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreStandIn.serve(images.getRoot());
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("makarovsoftwarefsclockwallpapersettings", 0);
		rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(200);
		return activity;
	}

	@Test
	public void fullScreenClockDrawsOnItsOwnSettings() {
		// Written before launch, so the first frame already draws on green.
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putInt("pref_BackgroundColor", ClockWallpaperTest.GREEN).commit();
		MainActivity activity = launch();
		Bitmap frame = fullScreen(activity).bitmap;
		// Bottom centre, 5 px above the edge, below the clock text.
		assertEquals(ClockWallpaperTest.GREEN, frame.getPixel(frame.getWidth() / 2, frame.getHeight() - 5));
		assertTrue(ClockWallpaperTest.textPixels(frame, ClockWallpaperTest.GREEN) > 1000);
		// battery delivers the broadcast and idles, so the receiver has stored 42 before the
		// assertion.
		battery(42);
		assertEquals(42, activity.batteryLevel);
		// The analog clock's opacity is not left on the background of the frames that follow.
		settings.edit().putBoolean("pref_AnalogClock", true).putInt("pref_ClockOpacity", 50).commit();
		idle(400);
		assertEquals(ClockWallpaperTest.GREEN, frame.getPixel(frame.getWidth() / 2, frame.getHeight() - 5));
	}

	@Test
	public void slideshowIntervalUnits() throws Exception {
		// With a custom first offset the clock runs on UTC plus hours, so a zone two minutes behind
		// UTC makes the renderer's time two minutes later, with no settings change.
		settings.edit().putBoolean("pref_CustomOffsetForFirstTime", true).commit();
		// The beach folder starts with a red image, and the pixel checks below sit at its
		// bottom-left corner.
		image(images.getRoot(), "beach", Color.RED);
		BitmapSurfaceHolder surface = fullScreen(launch());
		assertTrue(changesTwoMinutesLater(surface, "seconds", 1));
		assertTrue(changesTwoMinutesLater(surface, "minutes", 2));
		assertFalse(changesTwoMinutesLater(surface, "hours", 3));
	}

	private boolean changesTwoMinutesLater(BitmapSurfaceHolder surface, String unit, int step) throws Exception {
		settings.edit().putString("slideshowwallpaper_Units", unit).commit();
		idle(200);
		// (10, height - 5) lies near the bottom-left corner, away from the clock text, so it shows
		// only the slideshow image.
		int before = surface.bitmap.getPixel(10, surface.bitmap.getHeight() - 5);
		// The beach image switches to the colour the frame does not show, so a pixel change means
		// a new image was taken.
		image(images.getRoot(), "beach", before == Color.RED ? Color.BLUE : Color.RED);
		// step 1, 2 and 3 give GMT-00:02, GMT-00:04 and GMT-00:06, so each call moves the clock
		// two minutes past the previous call.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-00:0" + 2 * step));
		idle(200);
		// Two minutes are enough for a new image with seconds or minutes as the unit, but not with
		// hours.
		return before != surface.bitmap.getPixel(10, surface.bitmap.getHeight() - 5);
	}

	@Test
	public void launchTracksTheScreenAndOnlyCountsBeforeTheThresholds() {
		launch();
		Tracker tracker = ((App) RuntimeEnvironment.getApplication()).getTracker(TrackerType.APP_TRACKER);
		// A single launch records the screen name and exactly one screenview hit.
		assertEquals("MainActivity", tracker.screenName);
		assertEquals(1, tracker.hits.size());
		assertEquals("screenview", tracker.hits.get(0).get("&t"));
		// One launch counts once and stamps a first-launch time, but stays below the thresholds,
		// so no dialog exists.
		assertEquals(1, rater.getLong("launch_count", 0));
		assertTrue(rater.getLong("date_firstlaunch", 0) > 0);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Launches until the due prompt shows (a fifth of due launches show it) and taps its button. */
	private MainActivity dueDialogTapped(int button) {
		// 20 launches and 8 * 86400000 = 691200000 ms, eight days, make the prompt due.
		rater.edit().putLong("launch_count", 20).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 86400000L).commit();
		MainActivity activity = launch();
		// At one chance in five per call, 200 tries leave a 0.8^200 chance of no dialog.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
			AppRater.showRateDialogIfDue(activity);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// The first child of the dialog's content holds the buttons; the tests tap index 1, 2 and
		// 3.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(button).performClick();
		assertFalse(dialog.isShowing());
		return activity;
	}

	@Test
	public void ratePromptButtons() {
		// Button 1 turns the prompt off for good and opens a market: link with ACTION_VIEW.
		MainActivity activity = dueDialogTapped(1);
		assertTrue(rater.getBoolean("dontshowagain", false));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());

		// Clearing the rater makes the next round start from the seeded counters only.
		rater.edit().clear().commit();
		dueDialogTapped(2);
		// Button 2 resets the count to 0 and the first-launch time to now, and leaves the prompt
		// on.
		assertEquals(0, rater.getLong("launch_count", -1));
		assertTrue(System.currentTimeMillis() - rater.getLong("date_firstlaunch", 0) < 60000);
		assertFalse(rater.getBoolean("dontshowagain", false));

		dueDialogTapped(3);
		assertTrue(rater.getBoolean("dontshowagain", false));
		// Reset drops the earlier dialogs, so the null check sees only what the new launch shows.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

}
