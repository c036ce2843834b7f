package com.fr.data.impl;

import com.fr.general.data.DataModel;

/**
 * A data model with the rows of it that are in use.
 */
public class RowsDataModel {
	private final DataModel dataModel;
	private final int[] rows;

	public RowsDataModel(DataModel dataModel, int[] rows) {
		this.dataModel = dataModel;
		// The array is kept as given and not copied, so the caller's later changes show through
		// getRows.
		this.rows = rows;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public int[] getRows() {
		return rows;
	}
}
