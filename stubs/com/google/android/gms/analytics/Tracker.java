// Stand-in for the Google Analytics Tracker: keeps every hit it is sent in memory, readable by tests.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Every hit sent, in order. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Values given with set(), e.g. "&uid". */
	public final Map<String, String> fields = Collections.synchronizedMap(new HashMap<String, String>());

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** Exception reporting switch: nothing is reported. */
	public void enableExceptionReporting(boolean enable) {
	}

	/** Advertising-id collection switch: nothing is collected. */
	public void enableAdvertisingIdCollection(boolean enable) {
	}

	/** Sends a hit: it is kept in hits. */
	public void send(Map<String, String> hit) {
		// Only stores the hit, unlike Analytics, which queues it for dispatch to its servers.
		hits.add(hit);
	}
}
