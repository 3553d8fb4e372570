package com.dornenor.android.demo.clockwallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a wallpaper engine draws on the holder the host handed to its onCreate, as
 * Android's engine does with its own surface.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	private SurfaceHolder holder;

	@Implementation
	protected void onCreate(SurfaceHolder surfaceHolder) { holder = surfaceHolder; }

	@Implementation
	protected SurfaceHolder getSurfaceHolder() { return holder; }

}
