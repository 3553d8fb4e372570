package com.dornenor.android.demo.clockwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Host stand-in for a display surface: Robolectric's holders give no canvas, so this one hands out
 * a canvas over a bitmap of the surface's size, and counts the frames posted to it.
 */
public final class BitmapSurfaceHolder implements SurfaceHolder {

	public Bitmap bitmap;
	public int frames;

	@Override public void setFixedSize(int width, int height) {
		if (width > 0 && height > 0 && (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}

	/** Null until the surface has a size, as a surface that is not there yet. */
	@Override public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
	@Override public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }

	// What a display would do with these does not show in a bitmap.
	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
	@Override public Surface getSurface() { return null; }

}
