/*
 * Stand-in for Google Analytics' screen view hit builder (obfuscated name l), which no registry
 * serves under this name: a() builds the hit's parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class l {

	public Map<String, String> a() {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "screenview");
		return hit;
	}

}
