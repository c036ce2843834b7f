/*
 * Builds the query text from the table name alone and prepares it on the caller's connection,
 * which then executes and closes the statement.
 */
package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Selects all rows and columns of a table. */
public class Select {
	private final Table table;

	public Select(Table table, Dialect dialect) {
		this.table = table;
	}

	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
		return conn.prepareStatement("SELECT * FROM " + table.getName());
	}
}
