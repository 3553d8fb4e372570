/*
 * Hands out one analytics Tracker per TrackerType, creating it on the first request and returning
 * that same tracker afterwards; the method is synchronized, so concurrent first requests for a
 * type still share one tracker.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;

/**
 * The application: it keeps one analytics tracker per TrackerType.
 */
public final class App extends Application {

	private final EnumMap<TrackerType, Tracker> trackers = new EnumMap<TrackerType, Tracker>(TrackerType.class);

	public final synchronized Tracker getTracker(TrackerType type) {
		if (!trackers.containsKey(type)) { trackers.put(type, new Tracker()); }
		return trackers.get(type);
	}

}
