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
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(Looper.getMainLooper()).idle();

		WallpaperService.Engine engine = service.onCreateEngine();
		BitmapSurfaceHolder wallpaper = new BitmapSurfaceHolder();
		wallpaper.setFixedSize(1080, 1920);
		engine.onCreate(wallpaper);
		engine.onSurfaceCreated(wallpaper);
		engine.onSurfaceChanged(wallpaper, PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		write(wallpaper, "target/wallpaper.png");
		write((BitmapSurfaceHolder) view.getHolder(), "target/fullscreen.png");
	}

	private static void write(BitmapSurfaceHolder holder, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(path));
		holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

}
