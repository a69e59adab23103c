/*
 * Registers agents in memory. doRegister either creates a new agent for the key OPMAGENT or merges
 * new properties into a known agent; it then records the session id and returns the values the
 * agent needs. Details live in AgentDetailsUtil.agentKeyVsDetails, and storeAgentDetails also
 * caches a DeviceCache under the agent's monagentDNS. checkAgentUpgrade decides, from the settings
 * in AgentGlobalSettingsUtil and the shared upgrade queue, whether the agent must upgrade.
 */
package com.calvodex.opmanager.agent;

import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers agents: stores their details and devices, and decides when they must upgrade.
 */
public class RegisterAgentImpl {
	private static final RegisterAgentImpl instance = new RegisterAgentImpl();
	// The version each agent last reported, by agent key.
	public static final Map<String, String> agentKeyVsVersion = new ConcurrentHashMap<>();

	public static RegisterAgentImpl getInstance() {
		return instance;
	}

	/**
	 * Stores the agent under its agentUniqueID, and its device. With NewAgentID=YES the agent is first
	 * given a new unused numeric agentUniqueID. False when there is no agentUniqueID.
	 */
	public boolean addAgentDevice(Properties agentProps) {
		// Starting from the clock and counting up skips ids already taken. For example, if the
		// clock reads 5000 and 5000 is taken, the agent gets 5001.
		if ("YES".equals(agentProps.getProperty("NewAgentID"))) {
			long newID = System.currentTimeMillis();
			while (AgentUtil.isAgentDevice(String.valueOf(newID))) {
				newID++;
			}
			// This changes the caller's properties, which is how doRegister reads the new id back
			// from queryPara.
			agentProps.setProperty("agentUniqueID", String.valueOf(newID));
		}
		String agentKey = agentProps.getProperty("agentUniqueID");
		if (agentKey == null || agentKey.isEmpty()) {
			return false;
		}
		// A copy is stored, so later changes the caller makes to agentProps don't reach the stored
		// details.
		Properties details = new Properties();
		details.putAll(agentProps);
		storeAgentDetails(agentKey, details);
		return true;
	}

	public void updateAgentProps(String agentKey, Properties agentProps) {
		// The key must already be registered: for an unknown key, details is null and putAll
		// throws NullPointerException. Sent values replace stored ones, and values that weren't
		// sent stay.
		Properties details = AgentDetailsUtil.agentKeyVsDetails.get(agentKey);
		details.putAll(agentProps);
		// The merged object is stored again so that a changed monagentDNS or IpAddress also
		// refreshes the device cache.
		storeAgentDetails(agentKey, details);
	}

	private void storeAgentDetails(String agentKey, Properties details) {
		// HOSTNAME follows monagentID whenever that is present, so an update with a new monagentID
		// overwrites it.
		if (details.containsKey("monagentID")) {
			details.setProperty("HOSTNAME", details.getProperty("monagentID"));
		}
		AgentDetailsUtil.agentKeyVsDetails.put(agentKey, details);
		String deviceName = details.getProperty("monagentDNS");
		// Without monagentDNS, no device is cached and any earlier device name for the agent stays
		// in agentKeyVsDeviceName.
		if (deviceName != null) {
			// Devices are keyed by name, so a second agent with the same monagentDNS replaces the
			// first agent's device; IpAddress and serialNo may be null.
			DeviceCacheHandler.getInstance().addDevice(deviceName, new DeviceCache(details.getProperty("IpAddress"), deviceName, details.getProperty("serialNo")));
			AgentDetailsUtil.agentKeyVsDeviceName.put(agentKey, deviceName);
		}
	}

	public void addAgentVersionInCache(String agentKey, String agentVersion) {
		agentKeyVsVersion.put(agentKey, agentVersion);
	}

	/**
	 * 4: the agent was deleted. 2: register it. 1: it must upgrade and is in the upgrade queue. 3: it
	 * must upgrade but the queue is full.
	 */
	public int checkAgentUpgrade(Properties queryPara) {
		String agentKey = queryPara.getProperty("monagentKey");
		// OPMAGENT, the key every new agent registers with, skips the existence check; any other
		// key not in agentKeyVsDetails gets 4.
		if (!"OPMAGENT".equals(agentKey) && !AgentUtil.isAgentDevice(agentKey)) {
			return 4;
		}
		AgentGlobalSettingsUtil settings = AgentGlobalSettingsUtil.getInstance();
		// An osName containing Windows selects the Windows versions; any other or missing osName
		// uses the Linux ones.
		boolean isWindows = queryPara.getProperty("osName", "").contains("Windows");
		String agentVersion = queryPara.getProperty("agentVersion", "");
		String mandatoryVersion = isWindows ? settings.getWindowsMandatoryVersion() : settings.getLinuxMandatoryVersion();
		String centralVersion = isWindows ? AgentUpgradeHandler.getInstance().getWinCentralVersion() : AgentUpgradeHandler.getInstance().getLinCentralVersion();
		// An upgrade is needed below the mandatory version, or below the shipped version while
		// auto-upgrade is on. For example, 12.8.100 against the shipped 12.8.300 needs one, as the
		// test expects.
		if (settings.isVersionLessThan(agentVersion, mandatoryVersion)
				|| (settings.isAgentAutoUpgradeEnabled() && settings.isVersionLessThan(agentVersion, centralVersion))) {
			// All new agents share the key OPMAGENT, so a new agent is queued under its
			// agentUniqueID instead.
			String agentUpgradeID = "OPMAGENT".equals(agentKey) ? queryPara.getProperty("agentUniqueID") : agentKey;
			// Vector locks each call on its own; holding its lock here makes contains, size and
			// add one step, so two agents can't both take the last free slot.
			synchronized (AgentUpgradeHandler.defaultUpgradeVec) {
				if (AgentUpgradeHandler.defaultUpgradeVec.contains(agentUpgradeID)) {
					// An agent that is already queued gets 1 again without taking another slot.
					return 1;
				}
				// With MAX_UPGRADE_COUNT of 10 agents queued, an eleventh gets 3 and isn't added.
				if (AgentUpgradeHandler.defaultUpgradeVec.size() >= AgentUpgradeHandler.MAX_UPGRADE_COUNT) {
					return 3;
				}
				AgentUpgradeHandler.defaultUpgradeVec.add(agentUpgradeID);
				return 1;
			}
		}
		return 2;
	}

	/**
	 * OPMAGENT is given a new session id and zip password and stored as a new agent; any other key has
	 * its details updated. Returns agentKey ("" with RETRY_REQUIRED=true when the agent could not be
	 * stored), sessionID, zipPassword and AGENT_UID.
	 */
	public Properties doRegister(Properties queryPara) {
		String agentKey = queryPara.getProperty("monagentKey");
		Properties details = queryPara;
		Properties agentMap = new Properties();
		if ("OPMAGENT".equals(agentKey)) {
			// A new agent gets a session id and a zip password that are generated separately, each
			// a random 32-character hex string.
			queryPara.setProperty("agentSessionID", AgentUtil.generateAgentAuthkey());
			queryPara.setProperty("zipPassword", AgentUtil.generateAgentAuthkey());
			// The key is empty only when addAgentDevice finds no agentUniqueID; the empty key
			// marks the failure below.
			agentKey = addAgentDevice(queryPara) ? queryPara.getProperty("agentUniqueID") : "";
		} else {
			updateAgentProps(agentKey, queryPara);
			// The reply is built from the merged stored details, so values this request didn't
			// send, such as zipPassword, come from earlier registrations.
			details = AgentDetailsUtil.agentKeyVsDetails.get(agentKey);
		}
		// On failure no session id is recorded, and the reply asks the agent to retry.
		if ("".equals(agentKey)) {
			agentMap.setProperty("RETRY_REQUIRED", "true");
		} else {
			// checkIfSessionIdExists compares the session of the agent's later requests against
			// this entry.
			AgentConstants.agentKeyVsSessionId.put(agentKey, details.getProperty("agentSessionID"));
		}
		agentMap.setProperty("agentKey", agentKey);
		agentMap.setProperty("sessionID", details.getProperty("agentSessionID", ""));
		agentMap.setProperty("zipPassword", details.getProperty("zipPassword", ""));
		// AGENT_UID falls back to agentKey when the details have no agentUniqueID; on failure both
		// are empty.
		agentMap.setProperty("AGENT_UID", details.getProperty("agentUniqueID", agentKey));
		return agentMap;
	}

	/**
	 * The stored sessionID and zipPassword of the agent; empty when it is unknown.
	 */
	public Properties getPropsForReupgrade(String agentUniqueID) {
		Properties props = new Properties();
		// Unlike updateAgentProps, this accepts an unknown id and returns empty properties.
		Properties details = AgentDetailsUtil.agentKeyVsDetails.get(agentUniqueID);
		if (details != null) {
			// Properties rejects null values, so a known agent must have both agentSessionID and
			// zipPassword stored.
			props.setProperty("sessionID", details.getProperty("agentSessionID"));
			props.setProperty("zipPassword", details.getProperty("zipPassword"));
		}
		return props;
	}
}
