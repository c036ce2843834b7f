package com.fr.data;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLReadable;

/**
 * A filter on the rows of a data set.
 */
public interface Condition extends XMLReadable {

	/** Whether the row of the model passes. */
	boolean eval(DataModel model, int row, Calculator calculator) throws TableDataException;
}
