/*
 * Stand-in for Google's Analytics library (play-services analytics, v4): a plain replacement that
 * lets the project's code run. Google's analytics service is not rebuilt: hits are logged and kept
 * in memory (GoogleAnalytics.getSentHits), where a test can read them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for hit parameter maps, keyed with the hit protocol's parameter names
 * (&t hit type, &ec/&ea/&el/&ev event category/action/label/value).
 */
public class HitBuilders {

	public static final String HIT_TYPE = "&t";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(HIT_TYPE, "appview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			hit.put(HIT_TYPE, "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put(EVENT_CATEGORY, category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put(EVENT_ACTION, action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put(EVENT_LABEL, label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put(EVENT_VALUE, Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
