/*
 * Stand-in for Google Analytics' Tracker, which no registry here serves. It keeps the screen name
 * and the hits it is handed and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	public String screenName;
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	/** Sets the screen that later hits belong to. */
	public void setScreenName(String name) { screenName = name; }

	/** Records a built hit. */
	public void send(Map<String, String> hit) { hits.add(hit); }

}
