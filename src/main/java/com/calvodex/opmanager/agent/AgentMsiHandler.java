/*
 * Computes the SHA-256 checksum of an agent file bundled on the classpath and returns it as
 * lowercase hex, through one shared instance.
 */
package com.calvodex.opmanager.agent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

public class AgentMsiHandler {
	private static final AgentMsiHandler instance = new AgentMsiHandler();

	public static AgentMsiHandler getInstance() {
		return instance;
	}

	/**
	 * SHA-256 of the agent file shipped under agentfiles/ on the classpath, in hex.
	 */
	public String getExactFileChecksum(String fileName) throws Exception {
		// The leading slash resolves the path from the classpath root, not from this class's
		// package; try-with-resources closes the stream.
		try (InputStream in = AgentMsiHandler.class.getResourceAsStream("/agentfiles/" + fileName)) {
			if (in == null) {
				// A missing resource comes back as a null stream, so it is turned into
				// FileNotFoundException here instead of failing later.
				throw new FileNotFoundException("Agent file not found: " + fileName);
			}
			// readAllBytes loads the whole file into memory before hashing.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
		}
	}
}
