// Stand-in for the persistence library's query API: a column of a table, "*" for all columns.
package com.adventnet.ds.query;

public class Column {
	final String name;

	public Column(String table, String name) {
		this.name = name;
	}
}
