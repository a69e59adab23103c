/*
 * Holds MAX_NP_PER_AGENT, the limit of network paths for each agent, as a compile-time constant of
 * five.
 */
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {
	public static final int MAX_NP_PER_AGENT = 5;
}
