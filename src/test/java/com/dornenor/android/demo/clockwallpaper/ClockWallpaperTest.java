/*
 * Robolectric tests that start ClockWallpaperService's engine through ClockLauncher.startEngine on
 * a BitmapSurfaceHolder and read pixels from its bitmap. setUp serves a fresh temporary folder as
 * the media store and opens the wallpaper's settings file. Each test fills that file before
 * starting the engine. Settings written later reach the frames that idle lets the main looper
 * draw. Frame comparisons run inside Frames.inOneMinute, so a change of minute cannot alter the
 * clock text between frames.
 */
package com.dornenor.android.demo.clockwallpaper;

import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.battery;
import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.idle;
import static com.dornenor.android.demo.clockwallpaper.ClockLauncher.startEngine;
import static com.dornenor.android.demo.clockwallpaper.Frames.copy;
import static com.dornenor.android.demo.clockwallpaper.Frames.difference;
import static com.dornenor.android.demo.clockwallpaper.Frames.image;
import static com.dornenor.android.demo.clockwallpaper.Frames.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The live wallpaper as Android's host runs it: service, engine, frames on a 480x800 surface. */
@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperTest {

	/**
	 * An opaque colour unlike the black strip and the white text, so a pixel check cannot pass on
	 * the default colours.
	 */
	static final int GREEN = 0xFF20A040;

	/**
	 * Every test gets its own empty image root, so a test that adds no images sees none.
	 */
	@Rule public TemporaryFolder images = new TemporaryFolder();

	private ClockWallpaperService service;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		// Storage starts mounted; unmountedStorageGivesThePlainBackground overrides this to see
		// the fallback.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreStandIn.serve(images.getRoot());
		service = Robolectric.setupService(ClockWallpaperService.class);
		// The same file name SettingsActivity uses for the wallpaper; mode 0 is private.
		settings = service.getSharedPreferences("makarovsoftwareclockwallpapersettings", 0);
	}

	/** Pixels of the frame's upper part, where the clock and the date stand, that are not the colour. */
	static int textPixels(Bitmap frame, int background) {
		int count = 0;
		// Starting at y 30 skips the black strip above the background, and stepping 2 in each
		// direction samples a 480x800 frame at 240 x 185 = 44400 points.
		for (int y = 30; y < frame.getHeight() / 2; y += 2) {
			for (int x = 0; x < frame.getWidth(); x += 2) {
				// near allows 3 per channel, so faint antialiasing close to the background colour
				// is not counted as text.
				if (!near(frame.getPixel(x, y), background)) { count++; }
			}
		}
		return count;
	}

	@Test
	public void digitalClockOnThePlainBackground() {
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putInt("pref_BackgroundColor", GREEN).commit();
		// The pixels are read without idling, so this relies on the engine drawing its first frame
		// while startEngine reports visibility.
		Bitmap frame = startEngine(service, 480, 800).bitmap;
		// The background starts below the top offset (25 px at mdpi); the strip above stays black.
		assertEquals(Color.BLACK, frame.getPixel(240, 10));
		assertEquals(GREEN, frame.getPixel(240, 780));
		// 2000 of the 44400 sampled points must differ from green, which a frame without clock and
		// date text would not reach.
		assertTrue(textPixels(frame, GREEN) > 2000);
	}

	@Test
	public void analogClockShowsTheChosenStyleAtItsOpacity() {
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putInt("pref_BackgroundColor", Color.BLACK)
				.putBoolean("pref_AnalogClock", true).putInt("pref_ClockIndex", 4).putInt("pref_ClockOpacity", 50).commit();
		Bitmap frame = startEngine(service, 480, 800).bitmap;
		// The clock is 408 px square at (36, 61); beyond the hands' reach the white face (0xFA) shows at half opacity.
		assertTrue(near(frame.getPixel(107, 398), Color.rgb(125, 125, 125)));
		assertEquals(Color.BLACK, frame.getPixel(240, 700));
		// The clock's opacity is not left on the background of the frames that follow.
		settings.edit().putInt("pref_BackgroundColor", GREEN).commit();
		// 400 ms lets the following frames draw with the new background colour.
		idle(400);
		assertEquals(GREEN, frame.getPixel(240, 700));
	}

	@Test
	public void aFailedFrameHidesTheBackgroundOnlyUntilAFrameCompletes() {
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putInt("pref_BackgroundColor", GREEN)
				.putBoolean("pref_AnalogClock", true).commit();
		// On a surface 1 px high the analog clock has no size, so its frames fail.
		WallpaperService.Engine engine = service.onCreateEngine();
		// The 480x1 surface is enlarged to 480x800, and the engine is told of the change, so later
		// frames have room for the clock.
		BitmapSurfaceHolder surface = startEngine(engine, 480, 1);
		surface.setFixedSize(480, 800);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
		idle(400);
		assertEquals(GREEN, surface.bitmap.getPixel(240, 700));
	}

	@Test
	public void slideshowTakesTheChosenFolderAndFollowsASettingsChangeOnTheNextFrame() throws Exception {
		image(images.getRoot(), "beach", Color.RED);
		int forest = MediaStoreStandIn.bucketId(image(images.getRoot(), "forest", Color.BLUE).getParentFile());
		int beach = MediaStoreStandIn.bucketId(new java.io.File(images.getRoot(), "beach"));
		// Only the forest id is stored, so the first frame must show blue even though red images
		// exist.
		settings.edit().putString("pref_folders", String.valueOf(forest)).commit();
		BitmapSurfaceHolder surface = startEngine(service, 480, 800);
		assertEquals(Color.BLUE, surface.bitmap.getPixel(240, 700));

		settings.edit().putString("pref_folders", String.valueOf(beach)).commit();
		idle(200);
		assertEquals(Color.RED, surface.bitmap.getPixel(240, 700));
	}

	@Test
	public void autoRotateTurnsOnlyAnImageOfTheOtherOrientation() throws Exception {
		// A portrait image, red above and blue below, for a portrait screen.
		Bitmap portrait = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		portrait.eraseColor(Color.RED);
		Canvas lowerHalf = new Canvas(portrait);
		lowerHalf.clipRect(0, 40, 60, 80);
		lowerHalf.drawColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(images.newFolder("tall"), "image.png"));
		portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ArrayList<Bitmap> wallpapers = new ArrayList<Bitmap>();
		WallpaperGenerator generator = new WallpaperGenerator(service, wallpapers, 1);
		generator.autoRotate = true;
		generator.fillWallpapers(60, 80, "one");
		// Red stays at the top right and blue at the bottom left, which holds only if the image
		// was not turned.
		assertEquals(Color.RED, wallpapers.get(0).getPixel(55, 5));
		assertEquals(Color.BLUE, wallpapers.get(0).getPixel(5, 75));
	}

	@Test
	public void noImagesFoundUntilThereIsOne_anEmptyFolderFallsBackToAllImages() throws Exception {
		// No images and no stored folders: the clock still draws on black, and the lower area
		// stays black.
		BitmapSurfaceHolder surface = startEngine(service, 480, 800);
		assertTrue(textPixels(surface.bitmap, Color.BLACK) > 0);
		assertEquals(Color.BLACK, surface.bitmap.getPixel(240, 700));
		int white = 0;
		// Row 96 from x 100 to 199 needs more than 5 white pixels to count as the written message.
		for (int x = 100; x < 200; x++) { if (near(surface.bitmap.getPixel(x, 96), Color.WHITE)) { white++; } }
		assertTrue("no images found is written at (100, 100)", white > 5);

		image(images.getRoot(), "beach", Color.RED);
		// 12345 matches no folder, so the red beach image appearing shows that the fallback uses
		// all images.
		settings.edit().putString("pref_folders", "12345").commit();
		idle(200);
		assertEquals(Color.RED, surface.bitmap.getPixel(240, 700));
	}

	@Test
	public void batteryLineFollowsTheBatteryBroadcast() throws Exception {
		// Interval 0 refreshes the status lines on every frame.
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putInt("slideshowwallpaper_AnimationInterval", 0).commit();
		final BitmapSurfaceHolder surface = startEngine(service, 480, 800);
		final Rect[] changed = new Rect[1];
		// Both battery broadcasts happen within one minute, so only the battery text can differ
		// between the two frames.
		Frames.inOneMinute(() -> {
			battery(5);
			idle(200);
			Bitmap before = copy(surface);
			battery(100);
			idle(200);
			changed[0] = difference(before, surface.bitmap);
		});
		assertEquals(100, service.batteryLevel);
		// Only the right-aligned battery text below the date changed.
		assertFalse(changed[0].isEmpty());
		// left above 240 puts the whole change in the right half of the 480-wide frame, and top
		// above 200 puts it below the date.
		assertTrue(changed[0].left > 240);
		assertTrue(changed[0].top > 200);
	}

	@Test
	public void timeOffsetsTakeTheirSignFromTheNegativeFlags() throws Exception {
		settings.edit().putString("clockwallpaper_BackGrounds", "gray").putBoolean("pref_ShowSecondTime", true)
				.putBoolean("pref_CustomOffsetForFirstTime", true).commit();
		final BitmapSurfaceHolder surface = startEngine(service, 480, 800);
		final Bitmap[] frames = new Bitmap[4];
		Frames.inOneMinute(() -> {
			// With negative flags set, 3 and -3 give the same frame, and -3 without a flag gives
			// that frame too; only 3 and 5 without flags give a different time.
			frames[0] = offsets(surface, 3, true, 5, true);
			frames[1] = offsets(surface, -3, true, -5, true);
			frames[2] = offsets(surface, -3, false, -5, false);
			frames[3] = offsets(surface, 3, false, 5, false);
		});
		assertTrue(difference(frames[0], frames[1]).isEmpty());
		assertTrue(difference(frames[0], frames[2]).isEmpty());
		assertNotEquals(0, difference(frames[0], frames[3]).height());
	}

	private Bitmap offsets(BitmapSurfaceHolder surface, int first, boolean firstNegative, int second, boolean secondNegative) {
		settings.edit().putInt("pref_FirstTimeOffset", first).putBoolean("pref_NegativeOffsetForFirstTime", firstNegative)
				.putInt("pref_SecondTimeOffset", second).putBoolean("pref_NegativeOffsetForSecondTime", secondNegative).commit();
		// 200 ms lets a frame draw with the offsets just written before the copy.
		idle(200);
		return copy(surface);
	}

	@Test
	public void unmountedStorageGivesThePlainBackground() throws Exception {
		// Unmounted storage comes after setUp's mounted state, so the red image exists but the
		// green background must show.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		image(images.getRoot(), "beach", Color.RED);
		settings.edit().putInt("pref_BackgroundColor", GREEN).commit();
		assertEquals(GREEN, startEngine(service, 480, 800).bitmap.getPixel(240, 700));
	}

}
