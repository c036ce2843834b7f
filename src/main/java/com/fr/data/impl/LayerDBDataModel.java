package com.fr.data.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The rows of a table (or of a query, when the text is a SELECT) for the layered report.
 */
public class LayerDBDataModel extends AbstractDBDataModel {
	private final String tableName;

	public LayerDBDataModel(String database, String tableName) {
		super(database);
		this.tableName = tableName;
	}

	protected PreparedStatement prepare(Connection conn) throws SQLException {
		String text = tableName.trim();
		// Trimmed text starting with SELECT, in any case, runs as it is. Any other text is read as
		// a table name.
		return conn.prepareStatement(text.regionMatches(true, 0, "SELECT", 0, 6) ? text : "SELECT * FROM " + text);
	}
}
