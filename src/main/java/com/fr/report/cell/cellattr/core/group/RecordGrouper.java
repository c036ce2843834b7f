package com.fr.report.cell.cellattr.core.group;

import com.fr.data.impl.Grouper;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

/**
 * How a data column divides its rows into groups. In XML it reads and writes the attributes and
 * children of the RG element that names its class.
 */
public abstract class RecordGrouper implements Grouper, XMLReadable, XMLWriter {

	/** The divide mode of a function grouper; -1 for the others. */
	public int getDivideMode() {
		return -1;
	}

	/** The value at the row of the column; null for no column (-1). */
	protected static Object valueAt(DataModel model, int row, int column) throws TableDataException {
		// With no column every row's value is null, so a function grouper in mode 0 puts all rows
		// in one group.
		return column < 0 ? null : model.getValueAt(row, column);
	}
}
