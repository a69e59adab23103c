// Stand-in for the persistence library: runs the queries over JDBC on H2. The URL is the system
// property db.url; the default is an in-memory database built from schema.sql on the classpath.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {
	private static final String DEFAULT_URL = "jdbc:h2:mem:agentdb;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;"
			+ "INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
	}

	public static DataObject get(SelectQueryImpl query) throws SQLException {
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(query.toSql())) {
			if (query.getCriteria() != null) {
				ps.setObject(1, query.getCriteria().getValue());
			}
			DataObject result = new DataObject(query.getTableName());
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> values = new HashMap<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					result.addRow(new Row(values));
				}
			}
			return result;
		}
	}

	public static int update(UpdateQueryImpl query) throws SQLException {
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(query.toSql())) {
			List<Object> params = query.getParameters();
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		}
	}
}
