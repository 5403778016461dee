/*
 * Creates one Google Analytics Tracker from R.xml.ga_tracker on first request and returns that
 * same instance on every later call.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.puzzlog.findChara.R;

public class AnalyticsApplication extends Application {

	Tracker mTracker;

	/**
	 * Synchronizing keeps two first calls made at the same time from creating two trackers.
	 */
	synchronized Tracker getTracker() {
		if (mTracker != null)
			return mTracker;
	
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mTracker = analytics.newTracker(R.xml.ga_tracker);
		return mTracker;
	}
}
