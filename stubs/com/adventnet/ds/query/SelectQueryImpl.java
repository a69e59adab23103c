// Stand-in for the persistence library's query API: SELECT of some columns of one table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl {
	private final Table table;
	private final List<String> columns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column.name);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getTableName() {
		return table.name;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String toSql() {
		return "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + table.name
				+ (criteria == null ? "" : criteria.toSql());
	}
}
