/*
 * Keeps named key-value caches in memory through one shared instance. put creates a cache the
 * first time its name is used, and get returns null for an unknown cache or key.
 */
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory caches of key and value.
 */
public class ITOMCacheUtil {
	private static final ITOMCacheUtil instance = new ITOMCacheUtil();
	private final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<>();

	public static ITOMCacheUtil getInstance() {
		return instance;
	}

	public void put(String cache, String key, Object value) {
		// computeIfAbsent creates the cache atomically, so two first puts to the same name share
		// one map.
		caches.computeIfAbsent(cache, name -> new ConcurrentHashMap<>()).put(key, value);
	}

	public Object get(String cache, String key) {
		Map<String, Object> entries = caches.get(cache);
		return entries == null ? null : entries.get(key);
	}
}
