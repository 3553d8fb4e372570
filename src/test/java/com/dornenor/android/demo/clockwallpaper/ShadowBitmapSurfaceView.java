package com.dornenor.android.demo.clockwallpaper;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in: a SurfaceView's holder is a BitmapSurfaceHolder of the view's laid-out size.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		holder.setFixedSize(realView.getWidth(), realView.getHeight());
		return holder;
	}

}
