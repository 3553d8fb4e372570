package com.dornenor.android.demo.clockwallpaper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helpers: image files for the media store stand-in, and reading frames. */
public final class Frames {

	/** Writes a solid 60x80 PNG of that colour into root/folder. */
	public static File image(File root, String folder, int colour) throws IOException {
		File dir = new File(root, folder);
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(dir, "image.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Each channel within 3 of the expected colour's. */
	public static boolean near(int actual, int expected) {
		return Math.abs(Color.red(actual) - Color.red(expected)) <= 3 && Math.abs(Color.green(actual) - Color.green(expected)) <= 3
				&& Math.abs(Color.blue(actual) - Color.blue(expected)) <= 3;
	}

	/** The smallest rectangle holding every pixel in which the two frames differ; empty if none. */
	public static Rect difference(Bitmap a, Bitmap b) {
		Rect box = new Rect();
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getPixel(x, y) != b.getPixel(x, y)) { box.union(x, y, x + 1, y + 1); }
			}
		}
		return box;
	}

	public static Bitmap copy(BitmapSurfaceHolder holder) {
		return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public interface Frame { void draw() throws Exception; }

	/** Runs the frames again if the minute turned meanwhile, so that the clock text stayed the same. */
	public static void inOneMinute(Frame frames) throws Exception {
		long minute;
		do {
			minute = System.currentTimeMillis() / 60000;
			frames.draw();
		} while (minute != System.currentTimeMillis() / 60000);
	}

}
