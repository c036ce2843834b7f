package com.fr.data.core.db.tableObject;

/** The size of a column: characters for text types, bytes for the others. */
public class ColumnSize {
	/**
	 * Fixed once the column is created.
	 */
	private final int size;

	public ColumnSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
