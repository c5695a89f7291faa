/*
 * Stand-in for Google's Analytics library (play-services analytics, v4): a plain replacement that
 * lets the project's code run. Google's analytics service is not rebuilt: hits are logged and kept
 * in memory (GoogleAnalytics.getSentHits), where a test can read them.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	static final String TAG = "GAv4";

	private static GoogleAnalytics instance;
	private static final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	private int localDispatchPeriod = 1800;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		localDispatchPeriod = dispatchPeriodInSeconds;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void dispatchLocalHits() {
		Log.d(TAG, "dispatchLocalHits (period " + localDispatchPeriod + "s), " + getSentHits().size() + " hits sent so far");
	}

	/**
	 * Every hit sent so far by any tracker, oldest first (copies).
	 */
	public static List<Map<String, String>> getSentHits() {
		synchronized (sentHits) {
			return new ArrayList<Map<String, String>>(sentHits);
		}
	}

	public static void clearSentHits() {
		synchronized (sentHits) {
			sentHits.clear();
		}
	}

	static void addHit(Map<String, String> hit) {
		Log.i(TAG, "hit " + hit);
		synchronized (sentHits) {
			sentHits.add(new HashMap<String, String>(hit));
		}
	}
}
