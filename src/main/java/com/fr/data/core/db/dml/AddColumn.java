/*
 * Builds an ALTER TABLE ... ADD COLUMN statement on the caller's connection. The dialect's
 * column2SQL supplies the column definition, and the table name is placed in as given. The caller
 * executes and closes the statement.
 */
package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.tableObject.Column;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Adds a column to a table. */
public class AddColumn {
	private final Table table;
	private final Column column;
	private final Dialect dialect;

	public AddColumn(Table table, Column column, Dialect dialect) {
		this.table = table;
		this.column = column;
		this.dialect = dialect;
	}

	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
		return conn.prepareStatement("ALTER TABLE " + table.getName() + " ADD COLUMN " + dialect.column2SQL(column));
	}
}
