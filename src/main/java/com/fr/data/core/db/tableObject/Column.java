package com.fr.data.core.db.tableObject;

/** A column of a table: its name, its java.sql.Types type and its size. */
public class Column {
	private final String name;
	/**
	 * A java.sql.Types constant such as Types.VARCHAR, not an SQL type name.
	 */
	private final int type;
	private final ColumnSize size;

	public Column(String name, int type, ColumnSize size) {
		this.name = name;
		this.type = type;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public ColumnSize getSize() {
		return size;
	}
}
