/*
 * Links the mappers of the properties to the database. checkTables opens one connection and asks
 * the database metadata whether each mapper's table exists. For each missing table it runs a
 * CREATE TABLE built from the field mappers' columnSQL plus UNIQUE clauses, and the connection is
 * closed even when a step fails. Sessions call back into createConnection and getMapper.
 */
package com.fr.data.dao;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Stores the mapped classes of its properties in their database: creates the tables and starts sessions. */
public class DataAccessObjectOperator {
	private final JDBCDAOProperties properties;

	public DataAccessObjectOperator(JDBCDAOProperties properties) {
		this.properties = properties;
	}

	/** Creates the table of each mapped class that the database does not have yet. */
	public void checkTables() throws SQLException {
		Connection conn = properties.createConnection();
		try {
			Dialect dialect = DialectFactory.generateDialect(conn);
			ObjectTableMapper[] mappers = properties.getAllObjectTableMappers();
			for (int i = 0; i < mappers.length; i++) {
				if (!tableExists(conn, mappers[i].getTable().getName())) {
					Statement stmt = conn.createStatement();
					try {
						stmt.execute(createTableSQL(mappers[i], dialect));
					} finally {
						// The statement is closed even if CREATE TABLE throws. The exception then
						// ends the loop, so later tables are not checked.
						stmt.close();
					}
				}
			}
		} finally {
			DBUtils.closeConnection(conn);
		}
	}

	private static boolean tableExists(Connection conn, String name) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// Metadata lookups match identifiers in the case the database stores. On a database that
		// stores upper case, "users" is searched as "USERS"; otherwise an existing table would be
		// missed and created again.
		if (md.storesUpperCaseIdentifiers()) {
			name = name.toUpperCase();
		} else if (md.storesLowerCaseIdentifiers()) {
			name = name.toLowerCase();
		}
		// Any catalog, schema and table type counts, and one matching row is enough.
		ResultSet rs = md.getTables(null, null, name, null);
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	private static String createTableSQL(ObjectTableMapper mapper, Dialect dialect) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mapper.getTable().getName()).append(" (");
		FieldColumnMapper[] fields = mapper.getFieldColumnMappers();
		for (int i = 0; i < fields.length; i++) {
			// The first column has no leading comma. With fields id and name this gives "CREATE
			// TABLE T (<id definition>, <name definition>".
			sql.append(i == 0 ? "" : ", ").append(fields[i].columnSQL(dialect));
		}
		String[][] uniqueKeys = mapper.getUniqueKeys();
		for (int i = 0; i < uniqueKeys.length; i++) {
			// The key {"a", "b"} adds ", UNIQUE (a, b)". Its leading comma relies on at least one
			// column before it.
			sql.append(", UNIQUE (").append(String.join(", ", uniqueKeys[i])).append(")");
		}
		return sql.append(")").toString();
	}

	public DataAccessObjectSession startSession() {
		return new DataAccessObjectSession(this);
	}

	Connection createConnection() throws SQLException {
		return properties.createConnection();
	}

	/** The mapper of a stored class; fails for a class these properties do not store. */
	ObjectTableMapper getMapper(Class cls) {
		ObjectTableMapper[] mappers = properties.getAllObjectTableMappers();
		for (int i = 0; i < mappers.length; i++) {
			// The lookup matches the exact class, so an instance of a subclass of a mapped class
			// finds no mapper.
			if (mappers[i].getClassType() == cls) {
				return mappers[i];
			}
		}
		throw new IllegalArgumentException("No table for " + cls.getName());
	}
}
