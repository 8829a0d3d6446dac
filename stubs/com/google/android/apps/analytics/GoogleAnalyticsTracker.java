/*
 * Stand-in for the analytics library's tracker, a tracking service that is not rebuilt and that no
 * registry serves: it sends nothing and only logs the page views that it is given.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	/**
	 * Ignores the account and context, whereas the library's tracker starts a tracking session for
	 * that account.
	 */
	public void start(String accountId, Context context) {
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void dispatch() {
	}

	public void stop() {
	}
}
