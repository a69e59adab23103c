/*
 * Holds the agent versions this server ships, the upgrade limit and the shared queue of agents
 * being upgraded. RegisterAgentImpl.checkAgentUpgrade adds keys to the queue, and clearUpgradeInfo
 * takes them out.
 */
package com.calvodex.opmanager.agent;

import java.util.Vector;

public class AgentUpgradeHandler {
	private static final AgentUpgradeHandler instance = new AgentUpgradeHandler();
	// The agent versions this server ships.
	public static final String LINUX_CENTRAL_VERSION = "12.8.300";
	public static final String WINDOWS_CENTRAL_VERSION = "12.8.300";
	// How many agents may be upgraded at once.
	public static final int MAX_UPGRADE_COUNT = 10;
	// The keys of the agents being upgraded.
	public static final Vector<String> defaultUpgradeVec = new Vector<>();

	public static AgentUpgradeHandler getInstance() {
		return instance;
	}

	public String getLinCentralVersion() {
		return LINUX_CENTRAL_VERSION;
	}

	public String getWinCentralVersion() {
		return WINDOWS_CENTRAL_VERSION;
	}

	public void removeUpgradeEntry(String agentKey) {
		// Vector.remove drops only the first matching key; a key that isn't queued is ignored.
		defaultUpgradeVec.remove(agentKey);
	}

	public void clearUpgradeInfo(String agentKey) {
		removeUpgradeEntry(agentKey);
	}
}
