/*
 * Prefixes each message with [ITOM] and passes it to AgentLogger.printLog at the same level.
 */
package com.calvodex.itom.agent.logger;

import com.calvodex.opmanager.agent.logger.AgentLogger;

public class ITOMAgentLogger {
	public static void printLog(int level, String message) {
		AgentLogger.printLog(level, "[ITOM] " + message);
	}
}
