package com.dornenor.android.demo.clockwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not part of the test run): Robolectric is the host. It starts the wallpaper the way
 * Android's wallpaper host does and MainActivity as the launcher does, on the settings' defaults,
 * lets them draw for a while and writes each program's frame to target/wallpaper.png and
 * target/fullscreen.png. -Dimages=DIR fills the media store stand-in with DIR's images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ClockLauncher {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String images = System.getProperty("images", "");
		MediaStoreStandIn.serve(images.isEmpty() ? null : new File(images));

		ClockWallpaperService service = Robolectric.setupService(ClockWallpaperService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		battery(76);
		BitmapSurfaceHolder wallpaper = startEngine(service, 1080, 1920);
		idle(2000);

		write(wallpaper, "target/wallpaper.png");
		write(fullScreen(activity), "target/fullscreen.png");
	}

	/** Starts an engine of the service as Android's wallpaper host does, on a surface of that size. */
	public static BitmapSurfaceHolder startEngine(ClockWallpaperService service, int width, int height) {
		return startEngine(service.onCreateEngine(), width, height);
	}

	static BitmapSurfaceHolder startEngine(WallpaperService.Engine engine, int width, int height) {
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
		holder.setFixedSize(width, height);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return holder;
	}

	/** The surface MainActivity's clock draws on. */
	static BitmapSurfaceHolder fullScreen(MainActivity activity) {
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (BitmapSurfaceHolder) view.getHolder();
	}

	/** Android's battery broadcast, delivered. */
	static void battery(int percent) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle(0);
	}

	/** Lets the main looper run what falls due within that many milliseconds. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void write(BitmapSurfaceHolder holder, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(path));
		holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

}
