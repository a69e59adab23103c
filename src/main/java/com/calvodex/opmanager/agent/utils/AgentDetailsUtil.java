/*
 * Two maps share the agent key: RegisterAgentImpl fills both, deleteAgentDetails clears both, and
 * the lookups here read them directly.
 */
package com.calvodex.opmanager.agent.utils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered agents in memory, by agent key: their registration properties and the name of the
 * device made for them.
 */
public class AgentDetailsUtil {
	public static final int DEFAULT_DATA_COLL_POLL_INTERVAL = 5;
	public static final Map<String, Properties> agentKeyVsDetails = new ConcurrentHashMap<>();
	public static final Map<String, String> agentKeyVsDeviceName = new ConcurrentHashMap<>();

	/**
	 * The key of the agent whose monagentDNS equals the name, ignoring case; null when none.
	 */
	public static String getAgentKeyForDnsName(String dnsName) {
		// This scans every agent in turn; if two agents share a DNS name, which key comes back
		// depends on the map's iteration order.
		for (Map.Entry<String, Properties> entry : agentKeyVsDetails.entrySet()) {
			// Calling equalsIgnoreCase on dnsName copes with agents that have no monagentDNS, but
			// dnsName itself must not be null.
			if (dnsName.equalsIgnoreCase(entry.getValue().getProperty("monagentDNS"))) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static void deleteAgentDetails(String agentKey) {
		agentKeyVsDetails.remove(agentKey);
		agentKeyVsDeviceName.remove(agentKey);
	}

	public static String getDeviceNameForAgentKey(String agentKey) {
		return agentKeyVsDeviceName.get(agentKey);
	}

	public static int getDataCollPollIntervalForItomAgent(String agentKey) {
		// Every agent gets the default of 5, whatever its key.
		return DEFAULT_DATA_COLL_POLL_INTERVAL;
	}
}
