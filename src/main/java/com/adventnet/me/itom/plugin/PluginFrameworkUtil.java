/*
 * Looks up a plugin's communication key in the PluginCommunicationKey table through one shared
 * instance: getCommunicationKey selects the COMMUNICATION_KEY column for rows whose PLUGIN_NAME is
 * the plugin, and reads only the first row.
 */
package com.adventnet.me.itom.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.Iterator;

public class PluginFrameworkUtil {
	private static final PluginFrameworkUtil instance = new PluginFrameworkUtil();
	private static final String TABLE_NAME = "PluginCommunicationKey";

	public static PluginFrameworkUtil getInstance() {
		return instance;
	}

	/**
	 * The key that the plugin's agents present, from the PluginCommunicationKey table; null when the
	 * plugin has none or the table can't be read.
	 */
	public String getCommunicationKey(String plugin) {
		try {
			SelectQueryImpl selQ = new SelectQueryImpl(new Table(TABLE_NAME));
			selQ.addSelectColumn(new Column(TABLE_NAME, "COMMUNICATION_KEY"));
			selQ.setCriteria(new Criteria(new Column(TABLE_NAME, "PLUGIN_NAME"), plugin, 0));
			Iterator resItr = DataAccess.get(selQ).getRows(TABLE_NAME);
			// Only the first row is read, so if several rows share a plugin name, the key returned
			// depends on the order DataAccess yields them. When no row matches, the result is
			// null.
			return resItr.hasNext() ? (String) ((Row) resItr.next()).get("COMMUNICATION_KEY") : null;
		} catch (Exception e) {
			// Any failure is logged with its stack trace and becomes null, so callers can't tell
			// an unreadable table from a plugin without a key.
			AgentLogger.printErr(1, "[PluginFrameworkUtil]:: Exception occurred while reading the communication key of: " + plugin, e);
			return null;
		}
	}
}
