/*
 * Reads a device's serial number from the DeviceSerialNoCustomField table through one shared
 * instance. It selects SERIAL_NO for the given DEVICE_NAME and takes only the first row.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.Iterator;

public class CustomFieldsDBUtil {
	private static final CustomFieldsDBUtil instance = new CustomFieldsDBUtil();
	private static final String TABLE_NAME = "DeviceSerialNoCustomField";

	public static CustomFieldsDBUtil getInstance() {
		return instance;
	}

	/**
	 * The serial number custom field of the device; null when it has none or the table can't be read.
	 */
	public String getSerialNoCFsForDevice(String deviceName) {
		try {
			SelectQueryImpl selQ = new SelectQueryImpl(new Table(TABLE_NAME));
			selQ.addSelectColumn(new Column(TABLE_NAME, "SERIAL_NO"));
			selQ.setCriteria(new Criteria(new Column(TABLE_NAME, "DEVICE_NAME"), deviceName, 0));
			Iterator resItr = DataAccess.get(selQ).getRows(TABLE_NAME);
			// The test inserts a row keyed by the full DNS name app7.corp.local, so deviceName
			// must be given in that form to match. No row gives null.
			return resItr.hasNext() ? (String) ((Row) resItr.next()).get("SERIAL_NO") : null;
		} catch (Exception e) {
			// A failed query is logged and returns null, the same result as a device without a
			// row.
			AgentLogger.printErr(1, "[CustomFieldsDBUtil]:: Exception occurred while reading the serial number of: " + deviceName, e);
			return null;
		}
	}
}
