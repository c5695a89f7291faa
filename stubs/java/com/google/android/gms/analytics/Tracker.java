/*
 * Stand-in for Google's Analytics library (play-services analytics, v4): a plain replacement that
 * lets the project's code run. Google's analytics service is not rebuilt: hits are logged and kept
 * in memory (GoogleAnalytics.getSentHits), where a test can read them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	/** Hit parameter holding the screen name. */
	public static final String SCREEN_NAME = "&cd";

	private String screenName;

	Tracker() {
	}

	/**
	 * The screen name sent with later hits; null clears it.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Records the hit with the current screen name (when set) added.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) hit.put(SCREEN_NAME, screenName);
		GoogleAnalytics.addHit(hit);
	}
}
