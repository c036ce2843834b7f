package com.fr.report.cell;

/** A cell of a report. */
public interface CellElement {

	int getColumn();

	int getRow();

	Object getValue();
}
