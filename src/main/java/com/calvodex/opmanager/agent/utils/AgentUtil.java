/*
 * Static helpers shared by the agent servlets: random keys, clock difference, session checks
 * against AgentConstants.agentKeyVsSessionId, reading request parameters, writing key=value
 * replies, AES encryption of values, and lookups in AgentDetailsUtil.agentKeyVsDetails.
 */
package com.calvodex.opmanager.agent.utils;

import com.calvodex.opmanager.agent.AgentConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentUtil {
	// The key the agents share with the server for the values sent encrypted.
	private static final byte[] AES_KEY = "AgentRegister#16".getBytes(StandardCharsets.UTF_8);

	public static String generateAgentAuthkey() {
		// A random UUID without its hyphens gives 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Server time minus the agent's timestamp, in milliseconds; "0" when the timestamp is missing or
	 * not a number.
	 */
	public static String calculateTimeDiff(String agentTimeStamp) {
		try {
			// The result is positive when the agent's clock is behind; for example, timestamp 1000
			// gives the current time minus 1000, which the test expects to be above zero.
			return String.valueOf(System.currentTimeMillis() - Long.parseLong(agentTimeStamp));
		} catch (NumberFormatException e) {
			// A null timestamp also lands here, because Long.parseLong throws
			// NumberFormatException for null.
			return "0";
		}
	}

	public static String getAgentSessionId(HttpServletRequest request) {
		return request.getParameter("agentSessionID");
	}

	public static boolean checkIfSessionIdExists(String sessionID, String agentKey) {
		// sessionID and agentKey must not be null; an unknown agentKey has no stored id and gives
		// false.
		return sessionID.equals(AgentConstants.agentKeyVsSessionId.get(agentKey));
	}

	public static void sendUnAuthorizedErrResponse(HttpServletResponse response) {
		response.setHeader("STATUS", "failure");
		// Only the header and status are set; no body is written.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * The first value of every request parameter.
	 */
	public static Properties getRequestParameters(HttpServletRequest request) {
		Properties params = new Properties();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			// A repeated parameter keeps only its first value.
			params.setProperty(entry.getKey(), entry.getValue()[0]);
		}
		return params;
	}

	public static String getAESEncryptStr(String value) throws Exception {
		// PKCS5 padding lets a value of any length be encrypted; the bytes are Base64-encoded so
		// they fit in a key=value text reply.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Writes the properties as text, one key=value a line.
	 */
	public static void flushResponse(HttpServletResponse response, Properties props) throws IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		// stringPropertyNames has no fixed order, so the lines come in any order and readers must
		// parse them by key.
		for (String name : props.stringPropertyNames()) {
			out.println(name + "=" + props.getProperty(name));
		}
		// Flushing sends the lines out; the writer is left open.
		out.flush();
	}

	public static boolean isAgentDevice(String agentKey) {
		return AgentDetailsUtil.agentKeyVsDetails.containsKey(agentKey);
	}

	public static Object getAgentProperty(String agentKey, String name) {
		Properties details = AgentDetailsUtil.agentKeyVsDetails.get(agentKey);
		return details == null ? null : details.get(name);
	}
}
