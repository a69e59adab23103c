/*
 * Keeps the rows of the AgentGlobalSettings table in memory, each NAME mapped to its value and
 * default value, inside a lazily created singleton. Reads come from the cache, which loads itself
 * again whenever it is empty. setValue changes only names already cached and can also write the
 * new value to the database. Typed accessors cover the upgrade and workflow settings, and a helper
 * compares dotted version strings.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AgentGlobalSettingsUtil {

	private static AgentGlobalSettingsUtil instance = null;
	private static final String TABLE_NAME = "AgentGlobalSettings";
	/**
	 * Keyed by NAME. Each entry is a Properties object with the string entries "value" and
	 * "defaultValue".
	 */
	private Map<String, Properties> settingsCache = null;

	public static final String MONAGENT_AUTOUPGRADE_ENABLE = "MonAgent_AutoUpgrade_Enable";
	public static final String MONAGENT_UPGRADE_WIN_MANDATORY_VERSION = "MonAgent_Upgrade_Windows_MandatoryVersion";
	public static final String MONAGENT_UPGRADE_LIN_MANDATORY_VERSION = "MonAgent_Upgrade_Linux_MandatoryVersion";
	public static final String MONAGENT_EXECUTEWORKFLOW_ENABLE = "MonAgent_ExecuteWorkflow_Enable";

	/**
	 * Synchronized lazy creation, so the database is read once, when the first caller arrives.
	 */
	public static synchronized AgentGlobalSettingsUtil getInstance() {
		if (instance == null) {
			instance = new AgentGlobalSettingsUtil();
		}
		return instance;
	}

	private AgentGlobalSettingsUtil() {
		settingsCache = new HashMap<>();
		loadSettings();
	}

	/**
	 * If an exception occurs, it is logged and the rows already read stay cached, so the cache can
	 * end up partly filled.
	 */
	private void loadSettings() {
		try {
			SelectQueryImpl selQ = new SelectQueryImpl(new Table(TABLE_NAME));
			selQ.addSelectColumn(new Column(TABLE_NAME, "*"));
			DataObject resDO = DataAccess.get(selQ);
			Iterator resItr = resDO.getRows(TABLE_NAME);
			while (resItr.hasNext()) {
				Row resRow = (Row) resItr.next();
				Properties p = new Properties();
				// String.valueOf turns a null column into the text "null", which getValue returns
				// as is and getBooleanValue reads as false.
				p.setProperty("value", String.valueOf(resRow.get("VALUE")));
				p.setProperty("defaultValue", String.valueOf(resRow.get("DEFAULT_VALUE")));
				settingsCache.put(String.valueOf(resRow.get("NAME")), p);
			}
			AgentLogger.printLog(3, "[AgentGlobalSettingsUtil]:: Settings loaded successfully. Count: " + settingsCache.size());
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while loading AgentGlobalSettings", e);
		}
	}

	/**
	 * If loading fails, the cache stays empty and the next getValue tries to load again.
	 */
	public synchronized void reloadSettings() {
		settingsCache.clear();
		loadSettings();
	}

	public synchronized String getValue(String name, boolean useDefault) {
		// With an empty table, every read queries the database again.
		if (settingsCache == null || settingsCache.isEmpty()) {
			loadSettings();
		}
		Properties p = settingsCache.get(name);
		if (p != null) {
			return useDefault ? p.getProperty("defaultValue") : p.getProperty("value");
		}
		return null;
	}
	
	public String getValue(String name) {
		return getValue(name, false);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", in any case, so a value such as "yes"
	 * yields false. defaultVal applies only when the setting is absent.
	 */
	public boolean getBooleanValue(String name, boolean defaultVal) {
		String val = getValue(name);
		if (val != null) {
			return Boolean.parseBoolean(val.trim());
		}
		return defaultVal;
	}

	/**
	 * Unknown names are neither added nor written, and false is returned. Database errors are
	 * caught inside updateSettingInDB, so result can be true even when the write failed.
	 */
	public synchronized boolean setValue(String name, String value, boolean updateToDB) {
		boolean result = false;
		try {
			Properties p = settingsCache.get(name);
			if (p != null) {
				p.setProperty("value", value);
				settingsCache.put(name, p);
				
				if (updateToDB) {
					updateSettingInDB(name, value);
				}
				result = true;
				AgentLogger.printLog(4, "[AgentGlobalSettingsUtil]:: Setting updated - name: " + name + ", value: " + value + ", updateToDB: " + updateToDB);
			} else {
				AgentLogger.printLog(1, "[AgentGlobalSettingsUtil]:: Setting name: " + name + " not found in cache. Cannot update value: " + value);
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while setting value for: " + name, e);
		}
		return result;
	}

	private void updateSettingInDB(String name, String value) {
		try {
			UpdateQueryImpl upQry = new UpdateQueryImpl(TABLE_NAME);
			upQry.setCriteria(new Criteria(new Column(TABLE_NAME, "NAME"), name, 0));
			upQry.setUpdateColumn("VALUE", value);
			DataAccess.update(upQry);
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while updating DB for: " + name, e);
		}
	}

	/**
	 * Returns a copy of the current values only. Unlike getValue, it does not reload an empty
	 * cache.
	 */
	public synchronized Map<String, String> getAllSettings() {
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Properties> entry : settingsCache.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getProperty("value"));
		}
		return result;
	}

	/**
	 * A missing setting counts as enabled.
	 */
	public boolean isAgentAutoUpgradeEnabled() {
		return getBooleanValue(MONAGENT_AUTOUPGRADE_ENABLE, true);
	}

	public String getWindowsMandatoryVersion() {
		String val = getValue(MONAGENT_UPGRADE_WIN_MANDATORY_VERSION);
		// Trimmed value, or "" when the setting is absent.
		return val != null ? val.trim() : "";
	}

	public String getLinuxMandatoryVersion() {
		String val = getValue(MONAGENT_UPGRADE_LIN_MANDATORY_VERSION);
		return val != null ? val.trim() : "";
	}

	public boolean isExecuteWorkflowEnabled() {
		return getBooleanValue(MONAGENT_EXECUTEWORKFLOW_ENABLE, true);
	}

	/**
	 * Compares numeric segments from left to right, counting missing segments as 0. For example,
	 * "12.5" against "12.5.1" reaches index 2 with 0 < 1 and returns true, while "12.10" against
	 * "12.9" returns false because 10 > 9. Null or empty input, or a non-numeric segment, gives
	 * false.
	 */
	public boolean isVersionLessThan(String agentVersion, String mandatoryVersion) {
		if (agentVersion == null || mandatoryVersion == null || agentVersion.isEmpty() || mandatoryVersion.isEmpty()) {
			return false;
		}
		try {
			String[] agentParts = agentVersion.split("\\.");
			String[] mandatoryParts = mandatoryVersion.split("\\.");

			int maxLength = Math.max(agentParts.length, mandatoryParts.length);

			for (int i = 0; i < maxLength; i++) {
				int agentPart = i < agentParts.length ? Integer.parseInt(agentParts[i]) : 0;
				int mandatoryPart = i < mandatoryParts.length ? Integer.parseInt(mandatoryParts[i]) : 0;

				if (agentPart < mandatoryPart) {
					return true;
				} else if (agentPart > mandatoryPart) {
					return false;
				}
			}
			return false; // equal
		} catch (NumberFormatException e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception in version comparison - agentVersion: " + agentVersion + ", mandatoryVersion: " + mandatoryVersion, e);
			return false;
		}
	}

}
