/*
 * Holds agent-wide flags and limits as static fields, plus the session-id map that
 * RegisterAgentImpl.doRegister fills and AgentUtil.checkIfSessionIdExists compares against.
 */
package com.calvodex.opmanager.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentConstants {
	/**
	 * These two flags aren't final, so any code can switch them at run time.
	 */
	public static boolean isVMClonedAgentDetectionEnabled = true;
	public static boolean isVMCloneWithPartitionDetailsUpdateAllowed = false;
	public static final int agent_MAX_SCRIPT_MONITOR_COUNT = 10;
	// The session id given to each registered agent, by agent key.
	public static final Map<String, String> agentKeyVsSessionId = new ConcurrentHashMap<>();
}
