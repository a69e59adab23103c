// Stand-in for the persistence library's query API: UPDATE of one table's columns.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl {
	private final String table;
	private final Map<String, Object> updates = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String table) {
		this.table = table;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setUpdateColumn(String column, Object value) {
		updates.put(column, value);
	}

	public String toSql() {
		List<String> sets = new ArrayList<>();
		for (String column : updates.keySet()) {
			sets.add(column + " = ?");
		}
		return "UPDATE " + table + " SET " + String.join(", ", sets) + (criteria == null ? "" : criteria.toSql());
	}

	/** The JDBC parameters in the order of toSql's placeholders. */
	public List<Object> getParameters() {
		List<Object> params = new ArrayList<>(updates.values());
		if (criteria != null) {
			params.add(criteria.getValue());
		}
		return params;
	}
}
