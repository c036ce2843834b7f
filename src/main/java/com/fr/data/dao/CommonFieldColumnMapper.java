package com.fr.data.dao;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.tableObject.ColumnSize;

/** A field stored in a plain column, which may take null unless told otherwise. */
public class CommonFieldColumnMapper extends FieldColumnMapper {
	private final boolean nullable;

	/**
	 * Columns are nullable unless told otherwise.
	 */
	public CommonFieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize) {
		this(fieldName, sqlType, columnSize, true);
	}

	public CommonFieldColumnMapper(String fieldName, int sqlType, ColumnSize columnSize, boolean nullable) {
		super(fieldName, sqlType, columnSize);
		this.nullable = nullable;
	}

	public String columnSQL(Dialect dialect) {
		// A nullable column adds nothing, so the database's default applies.
		return dialect.column2SQL(getColumn()) + (nullable ? "" : " NOT NULL");
	}
}
