package com.fr.report.core.reserve;

import com.fr.report.cell.CellElement;

/**
 * A cell of a result book with the index of its sheet, as formula relations record it.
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

	public boolean equals(Object o) {
		return o instanceof RelationElem && ((RelationElem) o).sheetIndex == sheetIndex && ((RelationElem) o).cell == cell;
	}

	public int hashCode() {
		return sheetIndex * 31 + System.identityHashCode(cell);
	}
}
