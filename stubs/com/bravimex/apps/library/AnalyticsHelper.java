package com.bravimex.apps.library;

import android.util.Log;

/**
 * Stand-in for the maker's analytics service, which can't be had here: it only logs what the
 * app reports.
 */
public class AnalyticsHelper {
	private static final String TAG = "AnalyticsHelper";

	public void trackScreen(String screenName, boolean sendNow) {
		Log.i(TAG, "screen " + screenName);
	}

	public void trackEvent(String category, String action, String label, boolean sendNow) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}
}
