/*
 * Counts feature use in memory through one shared instance; nothing in this class reads the counts
 * back or stores them.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIDBUtil {
	private static final APIDBUtil instance = new APIDBUtil();
	// How often each feature was used.
	private final Map<String, Integer> featureVsCount = new ConcurrentHashMap<>();

	public static APIDBUtil getInstance() {
		return instance;
	}

	public void updateMETrackFeatureDetails(String feature) {
		// merge starts an unseen feature at 1 and adds 1 atomically for each key, so concurrent
		// calls lose no counts.
		featureVsCount.merge(feature, 1, Integer::sum);
	}
}
