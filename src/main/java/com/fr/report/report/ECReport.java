package com.fr.report.report;

import com.fr.report.cell.CellElement;

/** A report made of a grid of cells. */
public interface ECReport extends Report {

	/** The cell covering the position, or null. */
	CellElement getCellElement(int column, int row);
}
