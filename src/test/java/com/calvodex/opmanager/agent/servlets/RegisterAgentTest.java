/*
 * Drives the RegisterAgent servlet through AgentRequests.post and parses its key=value reply into
 * Properties. A new agent registers with key OPMAGENT and a fixed session; later requests use the
 * agent key and the session stored in AgentConstants.agentKeyVsSessionId. The tests cover new and
 * returning agents, missing parameters, unknown sessions, the upgrade decision and its queue
 * limit, termination after an ITOM reinstall, and the retry reply.
 */
package com.calvodex.opmanager.agent.servlets;

import static com.calvodex.opmanager.agent.AgentRequests.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;

import java.io.StringReader;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegisterAgentTest {
	private final RegisterAgent servlet = new RegisterAgent();

	private Properties register(String agentKey, String session, String... props) throws Exception {
		// Puts the key and session pair in front of the given name, value pairs.
		String[] params = new String[props.length + 4];
		System.arraycopy(new String[] { "monagentKey", agentKey, "agentSessionID", session }, 0, params, 0, 4);
		System.arraycopy(props, 0, params, 4, props.length);
		Properties reply = new Properties();
		// Properties.load parses the servlet's key=value lines.
		reply.load(new StringReader(post(servlet, params)));
		return reply;
	}

	private Properties registerNew(String uid, String version, String dns) throws Exception {
		// Every new agent sends the same session and osName Linux, so the Linux versions apply.
		return register("OPMAGENT", "change-this-agent-key", "agentUniqueID", uid, "agentVersion", version, "osName", "Linux",
				"monagentID", "host" + uid, "monagentDNS", dns, "IpAddress", "127.0.0.2", "timeStamp", "1000");
	}

	@AfterEach
	void clearUpgradeQueue() {
		// The upgrade queue is static; without clearing it, agents queued by one test would fill
		// slots in the next.
		AgentUpgradeHandler.defaultUpgradeVec.clear();
	}

	@Test
	void registersNewAgentAndUpdatesItOnItsNextRegistration() throws Exception {
		Properties reply = registerNew("1001", "12.8.300", "web1.corp.local");
		assertEquals("success", reply.getProperty("STATUS"));
		assertEquals("1001", reply.getProperty("AGENT_KEY"));
		assertEquals("1001", reply.getProperty("AGENT_UID"));
		String session = AgentConstants.agentKeyVsSessionId.get("1001");
		// The stored session id isn't sent back as is, yet the later registration below is
		// accepted with the stored value.
		assertNotEquals(session, reply.getProperty("AGENT_SESSIONID"));
		assertNotNull(reply.getProperty("FileID"));
		for (String key : new String[] { "FILEOPM_CHECKSUM", "FOLDEROPM_CHECKSUM", "TT_CS", "MAX_NP_MONITOR_COUNT", "MAX_SCRIPT_MONITOR_COUNT" }) {
			assertNotNull(reply.getProperty(key), key);
		}
		// timeStamp 1000 is far behind the server clock, so the difference is positive.
		assertTrue(Long.parseLong(reply.getProperty("TIMEDIFF")) > 0);

		// A returning agent sends only what changed; the stored IpAddress is updated and the
		// session id stays.
		reply = register("1001", session, "agentVersion", "12.8.300", "IpAddress", "127.0.0.3");
		assertEquals("success", reply.getProperty("STATUS"));
		assertEquals("127.0.0.3", AgentDetailsUtil.agentKeyVsDetails.get("1001").getProperty("IpAddress"));
		assertEquals(session, AgentConstants.agentKeyVsSessionId.get("1001"));
	}

	@Test
	void rejectsMissingParametersAndUnknownSessions() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Without monagentKey the reply body is empty, and only the errorCode header says why.
		assertEquals("", post(servlet, response, "agentSessionID", "s"));
		verify(response).setHeader("errorCode", "Parameters are Invalid");

		response = mock(HttpServletResponse.class);
		// OPMAGENT with a session other than the one new agents send is refused with 401.
		post(servlet, response, "monagentKey", "OPMAGENT", "agentSessionID", "wrong");
		verify(response).setStatus(401);

		registerNew("1002", "12.8.300", "web2.corp.local");
		response = mock(HttpServletResponse.class);
		// A known agent with a wrong session is refused the same way.
		post(servlet, response, "monagentKey", "1002", "agentSessionID", "wrong");
		verify(response).setStatus(401);
	}

	@Test
	void initiatesUpgradeBelowCentralOrMandatoryVersionUntilQueueIsFull() throws Exception {
		registerNew("1003", "12.8.300", "web3.corp.local");
		// Version 12.8.100 is below the shipped 12.8.300, so the reply asks for an upgrade and
		// carries the agent's key, its session id and its zip password as FileID.
		Properties reply = registerNew("1003", "12.8.100", "web3.corp.local");
		assertEquals("TRUE", reply.getProperty("INITIATE_AGENT_UPGRADE"));
		assertEquals("1003", reply.getProperty("AGENT_KEY"));
		assertEquals(AgentConstants.agentKeyVsSessionId.get("1003"), reply.getProperty("AGENT_SESSIONID"));
		assertEquals(AgentDetailsUtil.agentKeyVsDetails.get("1003").getProperty("zipPassword"), reply.getProperty("FileID"));

		String session = AgentConstants.agentKeyVsSessionId.get("1003");
		// Once the agent reports 12.8.300, registration succeeds and the agent leaves the upgrade
		// queue.
		assertEquals("success", register("1003", session, "agentVersion", "12.8.300").getProperty("STATUS"));
		assertFalse(AgentUpgradeHandler.defaultUpgradeVec.contains("1003"));

		AgentGlobalSettingsUtil settings = AgentGlobalSettingsUtil.getInstance();
		// A Linux mandatory version of 13.0 forces an upgrade even with auto-upgrade turned off.
		settings.setValue(AgentGlobalSettingsUtil.MONAGENT_UPGRADE_LIN_MANDATORY_VERSION, "13.0", true);
		settings.setValue(AgentGlobalSettingsUtil.MONAGENT_AUTOUPGRADE_ENABLE, "false", false);
		try {
			assertEquals("TRUE", register("1003", session, "agentVersion", "12.8.300").getProperty("INITIATE_AGENT_UPGRADE"));
		} finally {
			settings.setValue(AgentGlobalSettingsUtil.MONAGENT_UPGRADE_LIN_MANDATORY_VERSION, "", true);
			settings.reloadSettings();
		}

		// Filling the queue to MAX_UPGRADE_COUNT leaves no slot for the next agent.
		while (AgentUpgradeHandler.defaultUpgradeVec.size() < AgentUpgradeHandler.MAX_UPGRADE_COUNT) {
			AgentUpgradeHandler.defaultUpgradeVec.add("queued" + AgentUpgradeHandler.defaultUpgradeVec.size());
		}
		reply = registerNew("1004", "12.8.100", "web4.corp.local");
		// A full queue gives RETRY, and the agent isn't stored.
		assertEquals("RETRY", reply.getProperty("ERROR_CODE"));
		assertNull(AgentDetailsUtil.agentKeyVsDetails.get("1004"));
	}

	@Test
	void terminatesAgentWhoseDetailsAnItomReinstallDeleted() throws Exception {
		registerNew("1005", "12.8.300", "web5.corp.local");
		// An ITOM registration with a new id for the same host, web5 in corp.local, counts as a
		// reinstall and deletes agent 1005's details.
		post(new ITOMAgentRequestProcessor(), "monAgentKey", "MEAGENT", "version", "12.8.300", "hostname", "web5", "domainName", "corp.local",
				"agentUniqueId", "2005", "ipAddress", "127.0.0.5", "timestamp", "1000", "uptime", "1");
		Properties reply = register("1005", AgentConstants.agentKeyVsSessionId.get("1005"), "agentVersion", "12.8.300");
		// The agent's session is still stored but its details are gone, so the reply tells it to
		// terminate.
		assertEquals("TERMINATE_AGENT", reply.getProperty("ERROR_CODE"));
	}

	@Test
	void repliesRetryWithAgentKeyWhenRegistrationFails() throws Exception {
		// No agentUniqueID is sent, so the agent can't be stored; the reply asks for a retry and
		// echoes the OPMAGENT key.
		Properties reply = register("OPMAGENT", "change-this-agent-key", "agentVersion", "12.8.300");
		assertEquals("RETRY", reply.getProperty("ERROR_CODE"));
		assertEquals("OPMAGENT", reply.getProperty("AGENT_KEY"));
	}
}
