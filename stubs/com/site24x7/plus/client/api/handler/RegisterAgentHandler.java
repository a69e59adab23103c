// Stand-in for the agent framework's registration handler: the template of the agent registration
// flow, whose hooks a subclass fills, and the JSON reply.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.ServerSettings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class RegisterAgentHandler {
	protected RaInput raInput;
	protected MonitorConfig monitorConfig;

	public abstract void setLogRequestId();

	/** The id of the monitor the agent already has, or null when one must be added. */
	public abstract Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws S247Exception;

	public abstract Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception;

	protected abstract void postAdditionActions();

	public abstract void doExistingMonitorActions();

	public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

	protected abstract JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON);

	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			setLogRequestId();
			raInput = new RaInput(req);
			monitorConfig = new MonitorConfig();
			Long monitorId = isMonitorAdded(raInput, monitorConfig);
			if (monitorId == null) {
				addMonitor(raInput, monitorConfig);
				postAdditionActions();
			} else {
				monitorConfig.setMonitorId(monitorId);
				doExistingMonitorActions();
			}
			JSONObjectWrapper settings = new JSONObjectWrapper();
			for (ServerSettings setting : ServerSettings.values()) {
				settings.put(setting.getKeyName(), "0");
			}
			settings = updateAgentSettings(settings);
			doPostProcessingActions(req, resp);
			reply.put("status", "success");
			reply.put("monitorId", monitorConfig.monitorId);
			reply.put("agentKey", monitorConfig.agentKey);
			reply.put("sessionKey", monitorConfig.sessionKey);
			reply.put("sKey", monitorConfig.sKey);
			reply.put("zKey", monitorConfig.zKey);
			reply.put("pollInterval", monitorConfig.pollInterval);
			reply.put("reInstall", monitorConfig.reInstall);
			reply.put("forceAddition", monitorConfig.forceAddition);
			reply.put("uptimeMonitor", monitorConfig.uptimeMonitor);
			reply.put("settings", settings);
		} catch (S247Exception e) {
			reply = new JSONObject().put("status", "failure").put("errorCode", e.getErrorCode().name());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new JSONObject().put("status", "failure").put("errorCode", "INTERNAL_ERROR");
		}
		resp.setContentType("application/json");
		resp.getWriter().write(reply.toString());
	}

	public static class MonitorConfig {
		private String agentKey;
		private Long monitorId;
		private String sessionKey;
		private String sKey;
		private String zKey;
		private int pollInterval;
		private boolean reInstall;
		private boolean forceAddition;
		private boolean uptimeMonitor;

		public String getAgentKey() {
			return agentKey;
		}

		public void setAgentKey(String agentKey) {
			this.agentKey = agentKey;
		}

		public Long getMonitorId() {
			return monitorId;
		}

		public void setMonitorId(Long monitorId) {
			this.monitorId = monitorId;
		}

		public String getSessionKey() {
			return sessionKey;
		}

		public void setSessionKey(String sessionKey) {
			this.sessionKey = sessionKey;
		}

		public void setSKey(String sKey) {
			this.sKey = sKey;
		}

		public String getZKey() {
			return zKey;
		}

		public void setZKey(String zKey) {
			this.zKey = zKey;
		}

		public void setPollInterval(int pollInterval) {
			this.pollInterval = pollInterval;
		}

		public boolean isReInstall() {
			return reInstall;
		}

		public void setReInstall(boolean reInstall) {
			this.reInstall = reInstall;
		}

		public boolean isForceAddition() {
			return forceAddition;
		}

		public void setForceAddition(boolean forceAddition) {
			this.forceAddition = forceAddition;
		}

		public void setUptimeMonitor(boolean uptimeMonitor) {
			this.uptimeMonitor = uptimeMonitor;
		}
	}
}
