// Stand-in for the agent framework's registration input: read from the request parameters named
// after its getters.
package com.site24x7.plus.client.util.dto;

import javax.servlet.http.HttpServletRequest;

public class RaInput {
	private final HttpServletRequest request;

	public RaInput(HttpServletRequest request) {
		this.request = request;
	}

	private Long getLong(String name) {
		String value = request.getParameter(name);
		return value == null ? null : Long.valueOf(value);
	}

	public String getMonAgentKey() {
		return request.getParameter("monAgentKey");
	}

	public String getVersion() {
		return request.getParameter("version");
	}

	public String getDomainName() {
		return request.getParameter("domainName");
	}

	public String getHostname() {
		return request.getParameter("hostname");
	}

	public String getAgentUniqueId() {
		return request.getParameter("agentUniqueId");
	}

	public String getIpAddress() {
		return request.getParameter("ipAddress");
	}

	public String getSerialNo() {
		return request.getParameter("serialNo");
	}

	public Long getTimestamp() {
		return getLong("timestamp");
	}

	public Long getUptime() {
		return getLong("uptime");
	}

	public String getMacAddress() {
		return request.getParameter("macAddress");
	}

	public String getOsType() {
		return request.getParameter("osType");
	}
}
