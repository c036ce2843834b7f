package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

/**
 * A data set: makes the data model of its rows, its parameters taken from the calculator.
 */
public interface TableData extends XMLReadable, XMLWriter {

	DataModel createDataModel(Calculator calculator) throws TableDataException;

	/** The model under a name (the data set's name), for data sets that read by it. */
	default DataModel createDataModel(Calculator calculator, String name) throws TableDataException {
		return createDataModel(calculator);
	}
}
