package com.fr.data;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

/**
 * A filter on the rows of a data set. In XML it reads and writes the attributes and children of
 * the element that names its class.
 */
public interface Condition extends XMLReadable, XMLWriter {

	/** Whether the row of the model passes. */
	boolean eval(DataModel model, int row, Calculator calculator) throws TableDataException;
}
