package com.fr.general.data;

import com.fr.general.ComparatorUtils;
import com.fr.script.Calculator;

/**
 * A column of a data set, named or at a fixed index (from 0).
 */
public class TableDataColumn {
	private String columnName;
	/**
	 * -1 marks a column given by name; only the index constructor sets it.
	 */
	private int columnIndex = -1;

	public TableDataColumn(String columnName) {
		this.columnName = columnName;
	}

	public TableDataColumn(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/** The column's name, or "#" and its number (from 1) for a column given by index. */
	public static String getColumnName(TableDataColumn column) {
		if (column == null) {
			return null;
		}
		// E.g. index 0 gives "#1".
		return column.columnName != null ? column.columnName : "#" + (column.columnIndex + 1);
	}

	/**
	 * The index of the column in the model; Integer.MIN_VALUE when no column has the name.
	 */
	public int getColumnIndex(DataModel model, Calculator calculator) {
		if (columnName == null) {
			return columnIndex;
		}
		try {
			for (int i = 0, count = model.getColumnCount(); i < count; i++) {
				// Names compare ignoring case; the first match wins.
				if (ComparatorUtils.tableDataColumnNameEquals(columnName, model.getColumnName(i))) {
					return i;
				}
			}
		} catch (TableDataException e) {
			com.fr.base.FRContext.getLogger().error(e.getMessage(), e);
		}
		// Also returned when the model cannot be read; callers must check for it before using it
		// as an index.
		return Integer.MIN_VALUE;
	}
}
