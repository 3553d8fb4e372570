package com.dornenor.android.demo.clockwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper: Android's wallpaper host creates it and asks it for engines.
 */
public final class ClockWallpaperService extends WallpaperService {

	/** The engines post their redraws here. */
	final Handler handler = new Handler();

	/** Battery percentage, kept current from Android's battery broadcast; printed as bat:N%. */
	int batteryLevel = 0;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { batteryLevel = batteryPercent(intent); }
	};

	/** The battery level of an ACTION_BATTERY_CHANGED intent, as a percentage. */
	static int batteryPercent(Intent intent) {
		return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new ClockWallpaperEngine(this, this);
	}

}
