package com.fr.report.core.reserve;

import com.fr.report.cell.CellElement;

/**
 * A result cell in a relation between formulas, with the index of the sheet it is on. Two are
 * equal when they name the same cell on the same sheet.
 */
public class RelationElem {

	private int sheetIndex;
	private CellElement cell;

	public RelationElem(int sheetIndex, CellElement cell) {
		this.sheetIndex = sheetIndex;
		this.cell = cell;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}

	public CellElement getCell() {
		return cell;
	}

	/**
	 * Cells compare by identity: an equal-looking cell object at the same place is a different
	 * element.
	 */
	public boolean equals(Object o) {
		return o instanceof RelationElem && ((RelationElem) o).sheetIndex == sheetIndex && ((RelationElem) o).cell == cell;
	}

	public int hashCode() {
		// The identity hash of the cell, matching the identity test in equals.
		return 31 * sheetIndex + System.identityHashCode(cell);
	}
}
