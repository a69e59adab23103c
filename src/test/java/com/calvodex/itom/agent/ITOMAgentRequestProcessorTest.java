/*
 * Drives ITOMAgentRequestProcessor through AgentRequests.post and checks the JSON replies and the
 * shared in-memory maps. All tests share static state in one JVM, so each test uses its own ids
 * (3001 to 3009) and hosts. They cover a new agent's reply and stored details, reinstall
 * detection, rejection of an older version, a returning agent keeping its session and leaving the
 * upgrade queue, and clone detection by host, IP address, serial number and serial custom field.
 */
package com.calvodex.itom.agent;

import static com.calvodex.opmanager.agent.AgentRequests.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ITOMAgentRequestProcessorTest {
	private final ITOMAgentRequestProcessor servlet = new ITOMAgentRequestProcessor();

	/** Registers with the key; host, IP and serial (null for none) describe the agent. */
	private JSONObject register(String key, String uid, String host, String ip, String serial) throws Exception {
		// The parameters are name, value pairs with serialNo last, so it can be cut off.
		String[] params = { "monAgentKey", key, "version", "12.8.300", "hostname", host, "domainName", "corp.local", "agentUniqueId", uid,
				"ipAddress", ip, "osType", "linux", "timestamp", "1000", "uptime", "60", "serialNo", serial };
		// A null serial drops the last pair, so no serialNo parameter is sent at all rather than
		// an empty one.
		return new JSONObject(post(servlet, serial == null ? Arrays.copyOf(params, params.length - 2) : params));
	}

	private JSONObject registerNew(String uid, String host, String ip, String serial) throws Exception {
		// registerNew sends MEAGENT, the key these tests use for a first registration.
		return register("MEAGENT", uid, host, ip, serial);
	}

	@Test
	void registersNewAgent() throws Exception {
		// domainName ends with a dot here; the stored monagentDNS app1.corp.local shows the dot is
		// dropped when hostname and domain are joined.
		JSONObject reply = new JSONObject(post(servlet, "monAgentKey", "MEAGENT", "version", "12.8.300", "hostname", "app1", "domainName", "corp.local.",
				"agentUniqueId", "3001", "ipAddress", "127.0.1.1", "osType", "linux", "timestamp", "1000", "uptime", "60"));
		// The agentUniqueId becomes both the monitorId and the agentKey.
		assertEquals(3001L, reply.getLong("monitorId"));
		assertEquals("3001", reply.getString("agentKey"));
		// 5 is AgentDetailsUtil.DEFAULT_DATA_COLL_POLL_INTERVAL.
		assertEquals(5, reply.getInt("pollInterval"));
		// The session key and the zip key are generated separately, so they must differ.
		assertNotEquals(reply.getString("sessionKey"), reply.getString("zKey"));
		JSONObject settings = reply.getJSONObject("settings");
		// The test expects exactly three settings, each sent as the string 1.
		assertEquals(3, settings.length());
		settings.keySet().forEach(key -> assertEquals("1", settings.getString(key)));
		Properties details = AgentDetailsUtil.agentKeyVsDetails.get("3001");
		assertEquals("app1.corp.local", details.getProperty("monagentDNS"));
		// The agent's osType linux is stored capitalized as osName.
		assertEquals("Linux", details.getProperty("osName"));
		assertEquals("12.8.300", RegisterAgentImpl.agentKeyVsVersion.get("3001"));
	}

	@Test
	void reinstallDeletesOldAgentAndWrongVersionIsRejected() throws Exception {
		// Registering the same uid again with MEAGENT is reported as a reinstall.
		registerNew("3002", "app2", "127.0.1.2", "SN2");
		assertTrue(registerNew("3002", "app2", "127.0.1.2", "SN2").getBoolean("reInstall"));
		// An older version, 12.8.299, is rejected with INVALID_AGENT_VERSION even for a host that
		// is already registered.
		assertTrue(post(servlet, "monAgentKey", "MEAGENT", "version", "12.8.299", "hostname", "app2").contains("INVALID_AGENT_VERSION"));

		register("3002", "3002", "app2", "127.0.1.2", "SN2");
		// A new uid with the same host, IP and serial is also a reinstall, and the old agent 3002
		// is deleted from the details.
		assertTrue(registerNew("3003", "app2", "127.0.1.2", "SN2").getBoolean("reInstall"));
		assertFalse(AgentDetailsUtil.agentKeyVsDetails.containsKey("3002"));
		// A new uid, 3009, for host app2 with a trailing dot on the domain and no serial is still
		// reported as a reinstall.
		assertTrue(new JSONObject(post(servlet, "monAgentKey", "MEAGENT", "version", "12.8.300", "hostname", "app2", "domainName", "corp.local.",
				"agentUniqueId", "3009", "ipAddress", "127.0.1.2", "osType", "linux", "timestamp", "1000", "uptime", "60")).getBoolean("reInstall"));
	}

	@Test
	void existingAgentKeepsItsSessionAndLeavesUpgradeQueue() throws Exception {
		JSONObject first = registerNew("3004", "app4", "127.0.1.4", "SN4");
		// The agent is queued by hand so the test can check that registering again removes it from
		// the upgrade queue.
		AgentUpgradeHandler.defaultUpgradeVec.add("3004");
		// Registering again under its own key with a new IP keeps the session and zip keys and
		// stores the new IpAddress.
		JSONObject reply = register("3004", "3004", "app4", "127.0.1.40", "SN4");
		assertEquals(3004L, reply.getLong("monitorId"));
		assertEquals(first.getString("sessionKey"), reply.getString("sessionKey"));
		assertEquals(first.getString("zKey"), reply.getString("zKey"));
		assertEquals("127.0.1.40", AgentDetailsUtil.agentKeyVsDetails.get("3004").getProperty("IpAddress"));
		assertFalse(AgentUpgradeHandler.defaultUpgradeVec.contains("3004"));
	}

	@Test
	void cloneDetectionWithDevice() throws Exception {
		registerNew("3005", "app5", "127.0.1.5", "SN5");
		// A known agent that changes only its IP keeps its id, since its host and serial still
		// match.
		assertEquals(3005L, register("3005", "3005", "app5", "127.0.1.99", "SN5").getLong("monitorId"));
		// Changing the host as well makes it a clone, so the reply carries a new agent key.
		assertNotEquals("3005", register("3005", "3005", "other", "127.0.1.98", "SN5").getString("agentKey"));

		registerNew("3006", "app6", "127.0.1.6", "SN6");
		// With host, IP and serial all changed, the agent also gets a new key.
		assertNotEquals("3006", register("3006", "3006", "other", "127.0.1.99", "XX").getString("agentKey"));
		// Keeping the device's IP but sending a different host and serial is rejected with
		// INVALID_PARAM instead.
		assertEquals("INVALID_PARAM", register("3006", "3006", "other", "127.0.1.6", "XX").getString("errorCode"));

		registerNew("3007", "app7", "127.0.1.7", null);
		// Agent 3007's device has no serial, so CF7 is rejected until a DeviceSerialNoCustomField
		// row maps app7.corp.local to CF7; after that, the same request is accepted.
		assertEquals("INVALID_PARAM", register("3007", "3007", "other", "127.0.1.7", "CF7").optString("errorCode"));
		try (Connection con = DataAccess.getConnection()) {
			con.createStatement().execute("INSERT INTO DeviceSerialNoCustomField VALUES ('app7.corp.local', 'CF7')");
		}
		assertEquals(3007L, register("3007", "3007", "other", "127.0.1.7", "CF7").getLong("monitorId"));

		// Pointing the agent at a device name that isn't cached makes even a matching request fail
		// with INVALID_PARAM.
		AgentDetailsUtil.agentKeyVsDeviceName.put("3007", "missing.corp.local");
		assertEquals("INVALID_PARAM", register("3007", "3007", "app7", "127.0.1.7", "CF7").getString("errorCode"));
	}

	@Test
	void cloneDetectionWithoutDeviceComparesHostname() throws Exception {
		registerNew("3008", "app8", "127.0.1.8", "SN8");
		AgentDetailsUtil.agentKeyVsDeviceName.remove("3008");
		// With the device-name mapping removed, the host name is compared instead, and its case
		// doesn't matter.
		assertEquals(3008L, register("3008", "3008", "APP8", "127.0.1.8", "SN8").getLong("monitorId"));
		AgentDetailsUtil.agentKeyVsDeviceName.remove("3008");
		// A different host name then counts as a clone: the agent gets a new key and forceAddition
		// is set.
		JSONObject reply = register("3008", "3008", "app9", "127.0.1.8", "SN8");
		assertNotEquals("3008", reply.getString("agentKey"));
		assertTrue(reply.getBoolean("forceAddition"));
	}
}
