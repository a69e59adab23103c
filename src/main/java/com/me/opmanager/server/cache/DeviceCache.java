/*
 * Immutable record of one device's IP address, DNS name and serial number. RegisterAgentImpl
 * builds one from an agent's IpAddress, monagentDNS and serialNo, so the IP and serial may be
 * null.
 */
package com.me.opmanager.server.cache;

public class DeviceCache {
	private final String ipAddress;
	private final String dnsName;
	private final String serialNumber;

	public DeviceCache(String ipAddress, String dnsName, String serialNumber) {
		this.ipAddress = ipAddress;
		this.dnsName = dnsName;
		this.serialNumber = serialNumber;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getDnsName() {
		return dnsName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
