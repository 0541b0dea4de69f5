// Stand-in for the Google Analytics SDK entry point: hands out in-memory Trackers and sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Nothing is reported per activity here. */
	public void enableAutoActivityReports(Application application) {
	}

	/** Hits stay in the Tracker's list; there is nothing to dispatch. */
	public void setLocalDispatchPeriod(int seconds) {
	}

	/** Dry-run switch: nothing is sent either way. */
	public void setDryRun(boolean dryRun) {
	}

	public Tracker newTracker(int configResId) {
		// Ignores the resource, unlike Analytics, which configures the Tracker from that XML.
		return new Tracker();
	}
}
