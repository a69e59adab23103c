// Stand-in for the persistence library: one row of a query result, by column name.
package com.adventnet.persistence;

import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String column) {
		return values.get(column.toUpperCase());
	}
}
