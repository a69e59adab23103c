// Stand-in for the agent framework's server settings: the keys sent to the agent on registration.
package com.site24x7.plus.server.util.enums;

public enum ServerSettings {
	IT_AUTOMATION_MODULE("itAutomationModule"),
	PLUGIN_MODULE("pluginModule"),
	DATA_COLLECTION("dataCollection");

	private final String keyName;

	ServerSettings(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyName() {
		return keyName;
	}
}
