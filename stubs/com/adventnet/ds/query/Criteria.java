// Stand-in for the persistence library's query API: column = value. Comparator 0, equals, is the only
// one this project uses, so every criteria compares for equality.
package com.adventnet.ds.query;

public class Criteria {
	final Column column;
	final Object value;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
	}

	/** The WHERE clause, with the value as a JDBC parameter. */
	public String toSql() {
		return " WHERE " + column.name + " = ?";
	}

	public Object getValue() {
		return value;
	}
}
