/*
 * Holds one shared concurrent map that other classes read and write directly; the times are kept
 * as strings, not numbers.
 */
package com.calvodex.opmanager.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAvailabilityHandler {
	// When each agent was last seen, in milliseconds, by agent key.
	public static final Map<String, String> agentVsTimeMap = new ConcurrentHashMap<>();
}
