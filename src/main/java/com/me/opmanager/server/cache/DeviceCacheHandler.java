/*
 * Keeps one shared concurrent map of DeviceCache by device name. addDevice replaces any entry with
 * the same name, and getDevice returns null for unknown names.
 */
package com.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices in memory, by device name.
 */
public class DeviceCacheHandler {
	private static final DeviceCacheHandler instance = new DeviceCacheHandler();
	private final Map<String, DeviceCache> devices = new ConcurrentHashMap<>();

	public static DeviceCacheHandler getInstance() {
		return instance;
	}

	public DeviceCache getDevice(String name) {
		return devices.get(name);
	}

	public void addDevice(String name, DeviceCache device) {
		devices.put(name, device);
	}
}
