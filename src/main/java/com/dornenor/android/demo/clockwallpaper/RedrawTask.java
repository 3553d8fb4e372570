package com.dornenor.android.demo.clockwallpaper;

/**
 * Wraps the full-screen clock's redraw as a Runnable; each run draws exactly one frame.
 */
final class RedrawTask
implements Runnable
{
	final ClockRenderer renderer;
	
RedrawTask(ClockRenderer renderer){
	this.renderer = renderer;
}
@Override
public final void run()
{
	renderer.drawFrame();
}
}
