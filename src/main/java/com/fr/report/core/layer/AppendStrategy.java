package com.fr.report.core.layer;

import com.fr.stable.ColumnRow;

/**
 * How appending copies a block of result cells: rows below it or columns to its right.
 */
public interface AppendStrategy {

	/**
	 * Makes room in the grid after the block (af: its place in the result, be: its template
	 * cells); returns how many rows or columns were inserted.
	 */
	int computeInsertCount(CellRect af, CellRect be);

	/**
	 * The places of the copies of one cell of the block (cellAf, cellBe) in the room made.
	 */
	ColumnRow[] newPositions(CellRect cellAf, CellRect cellBe, CellRect af, CellRect be);
}
