/*
 * Stand-in for Google Analytics' HitBuilders, which no registry here serves: the app view builder
 * builds a screen view hit's parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	@Deprecated
	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}

	}

}
