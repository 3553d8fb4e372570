package com.dornenor.android.demo.clockwallpaper;

/**
 * Wraps the engine's redraw as a Runnable; each run redraws exactly once.
 */
final class TaskRunner
implements Runnable
{
	final ClockWallpaperEngine task;
	
TaskRunner(ClockWallpaperEngine myEngine){
	task = myEngine;
}
@Override
public final void run()
{
	task.redraw();
}
}
