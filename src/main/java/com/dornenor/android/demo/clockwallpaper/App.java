package com.dornenor.android.demo.clockwallpaper;

import android.app.Application;

import com.google.android.gms.analytics.r;

import java.util.EnumMap;

/**
 * The application: it keeps one analytics tracker per TrackerType.
 */
public final class App extends Application {

	private final EnumMap<TrackerType, r> trackers = new EnumMap<TrackerType, r>(TrackerType.class);

	public final synchronized r getTracker(TrackerType type) {
		if (!trackers.containsKey(type)) { trackers.put(type, new r()); }
		return trackers.get(type);
	}

}
