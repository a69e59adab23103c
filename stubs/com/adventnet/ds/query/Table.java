// Stand-in for the persistence library's query API: a table named in a query.
package com.adventnet.ds.query;

public class Table {
	final String name;

	public Table(String name) {
		this.name = name;
	}
}
