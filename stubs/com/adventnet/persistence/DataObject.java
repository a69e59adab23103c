// Stand-in for the persistence library: the rows a query returned, by table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
	private final String table;
	private final List<Row> rows = new ArrayList<>();

	DataObject(String table) {
		this.table = table;
	}

	void addRow(Row row) {
		rows.add(row);
	}

	public Iterator<Row> getRows(String tableName) {
		return (table.equalsIgnoreCase(tableName) ? rows : new ArrayList<Row>()).iterator();
	}
}
