/*
 * Reports a screen view for the given activity to Google Analytics through the application's app
 * tracker.
 */
package com.dornenor.utils;

import android.app.Activity;

import com.dornenor.android.demo.clockwallpaper.App;
import com.dornenor.android.demo.clockwallpaper.TrackerType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsTracker {
	
	@SuppressWarnings({ "deprecation" })
	public static void trackScreen(String name, Activity act) {
		App application = (App) act.getApplication();
		// A null application skips reporting; an application that is not an App would already have
		// failed the cast above.
		if (application != null) {
			Tracker t = application.getTracker(TrackerType.APP_TRACKER);
			t.setScreenName(name);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
}
