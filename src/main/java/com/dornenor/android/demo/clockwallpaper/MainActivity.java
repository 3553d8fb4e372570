package com.dornenor.android.demo.clockwallpaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;

import com.dornenor.utils.AnalyticsTracker;

/**
 * The full-screen clock: a SurfaceView that a ClockRenderer draws on.
 */
public final class MainActivity extends Activity {

	/** The renderer posts its frames here. */
	final Handler handler = new Handler();

	/** Battery percentage, kept current from Android's battery broadcast; printed as bat:N%. */
	int batteryLevel = 0;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { batteryLevel = ClockWallpaperService.batteryPercent(intent); }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView view = new SurfaceView(this);
		setContentView(view);
		new ClockRenderer(this, this, view);
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		AnalyticsTracker.trackScreen("MainActivity", this);
		AppRater.showRateDialogIfDue(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(batteryReceiver);
		// The renderer reschedules itself from each frame; dropping the queue stops it.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, FSSettingsActivity.class));
		return true;
	}

}
