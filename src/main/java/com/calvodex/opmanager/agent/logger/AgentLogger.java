/*
 * Writes agent log lines to standard output and errors to standard error, each tagged [AGENT] and
 * its level. Upgrade messages add [UPGRADE] and go through printLog.
 */
package com.calvodex.opmanager.agent.logger;

/**
 * Agent logs on the console, each line with its level.
 */
public class AgentLogger {
	public static void printLog(int level, String message) {
		System.out.println("[AGENT][" + level + "] " + message);
	}

	public static void printErr(int level, String message) {
		System.err.println("[AGENT][" + level + "] " + message);
	}

	public static void printErr(int level, String message, Throwable t) {
		printErr(level, message);
		// The stack trace follows the message line on standard error.
		t.printStackTrace();
	}

	public static void printUgrdLog(int level, String message) {
		printLog(level, "[UPGRADE] " + message);
	}
}
