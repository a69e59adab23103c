/*
 * Keeps the latest status for each agent key in a shared concurrent map. updateAgentStatus
 * overwrites any earlier status, so no history is kept.
 */
package com.calvodex.opmanager.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentStatusHandler {
	// The latest status of each agent, by agent key.
	public static final Map<String, String> agentVsStatus = new ConcurrentHashMap<>();

	public static void updateAgentStatus(String agentKey, String status) {
		agentVsStatus.put(agentKey, status);
	}
}
