/*
 * Runnable whose run calls redraw on the engine given to its constructor.
 */
package com.dornenor.android.demo.clockwallpaper;

final class TaskRunner
implements Runnable
{
	final ClockWallpaperEngine engine;
	
TaskRunner(ClockWallpaperEngine myEngine){
	engine = myEngine;
}
@Override
public final void run()
{
	engine.redraw();
}
}
