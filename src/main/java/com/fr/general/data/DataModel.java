package com.fr.general.data;

/**
 * The rows of a data set: named columns, rows read by index (both from 0).
 */
public interface DataModel {

	/** A model with no columns and no rows. */
	DataModel EMPTY_DATAMODEL = new DataModel() {
		public int getColumnCount() {
			return 0;
		}

		public String getColumnName(int column) throws TableDataException {
			// No index is valid in a model without columns, so every column read throws.
			throw new TableDataException("No column " + column);
		}

		public int getRowCount() {
			return 0;
		}

		public Object getValueAt(int row, int column) throws TableDataException {
			// No row exists either, so every value read throws.
			throw new TableDataException("No row " + row);
		}

		// Holds nothing, so there is nothing to free.
		public void release() {
		}
	};

	int getColumnCount() throws TableDataException;

	String getColumnName(int column) throws TableDataException;

	int getRowCount() throws TableDataException;

	Object getValueAt(int row, int column) throws TableDataException;

	/** Frees what the model holds (open connections, read rows). */
	void release();
}
