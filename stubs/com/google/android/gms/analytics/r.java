/*
 * Stand-in for Google Analytics' tracker (obfuscated name r), which no registry serves under this
 * name. It keeps the screen name and the hits it is handed and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class r {

	public String screenName;
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	/** Sets the screen that later hits belong to. */
	public void a(String name) { screenName = name; }

	/** Records a built hit. */
	public void a(Map<String, String> hit) { hits.add(hit); }

}
