package com.fr.data.impl;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;

/**
 * Divides rows of a data column into groups.
 */
public interface Grouper {

	/**
	 * The groups of the given rows by their values in the column (-1: no column, values null),
	 * in order.
	 */
	Group[] groupRows(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException;
}
