/*
 * Keeps one shared atomic request counter that rises only when incrementReqCount is called;
 * concurrent callers never lose an increment.
 */
package com.calvodex.opmanager.agent;

import java.util.concurrent.atomic.AtomicLong;

public class AgentRequestHandler {
	// The number of requests the agent servlets received.
	public static final AtomicLong reqCount = new AtomicLong();

	public static void incrementReqCount() {
		reqCount.incrementAndGet();
	}
}
