package com.fr.report.cell;

/** A cell of a result report. */
public interface ResultCellElement extends CellElement {
}
