package com.fr.data.dao;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.tableObject.ColumnSize;

/** The id field: the table's primary key, numbered by the database when an object is saved. */
public class PrimaryKeyFCMapper extends FieldColumnMapper {

	public PrimaryKeyFCMapper(String fieldName, int sqlType, ColumnSize columnSize) {
		super(fieldName, sqlType, columnSize);
	}

	public String columnSQL(Dialect dialect) {
		// The identity definition lets the database number rows, which is why save leaves this
		// column out.
		return dialect.identityColumn2SQL(getColumn());
	}
}
