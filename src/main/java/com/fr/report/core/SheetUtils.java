package com.fr.report.core;

import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.stable.ColumnRow;

import java.util.Iterator;

/**
 * Works on the cells of a template before it is run.
 */
public class SheetUtils {

	private SheetUtils() {
	}

	/**
	 * Gives every cell an expand attribute, and each parent left to the default its place: the
	 * left parent is the nearest cell on its left in its row that expands from top to bottom,
	 * the up parent the nearest cell above it in its column that expands from left to right
	 * (none when there is no such cell).
	 */
	public static void calculateDefaultParent(TemplateElementCase elementCase) {
		Iterator it = elementCase.cellIterator();
		while (it.hasNext()) {
			TemplateCellElement cell = (TemplateCellElement) it.next();
			CellExpandAttr attr = cell.getCellExpandAttr();
			// A cell with no attribute gets a new default one, whose parents are then worked out
			// below.
			if (attr == null) {
				attr = new CellExpandAttr();
				cell.setCellExpandAttr(attr);
			}
			if (attr.isLeftParentDefault()) {
				attr.setLeftParentColumnRow(findParent(elementCase, cell, CellExpandAttr.TOP_TO_BOTTOM));
			}
			if (attr.isUpParentDefault()) {
				attr.setUpParentColumnRow(findParent(elementCase, cell, CellExpandAttr.LEFT_TO_RIGHT));
			}
		}
	}

	private static ColumnRow findParent(TemplateElementCase elementCase, TemplateCellElement cell, byte direction) {
		// A left parent is searched along the row for a top-to-bottom cell, an up parent along the
		// column for a left-to-right one.
		boolean left = direction == CellExpandAttr.TOP_TO_BOTTOM;
		for (int i = (left ? cell.getColumn() : cell.getRow()) - 1; i >= 0; i--) {
			TemplateCellElement other = left ? elementCase.getTemplateCellElement(i, cell.getRow())
					: elementCase.getTemplateCellElement(cell.getColumn(), i);
			// A merged cell can be met at its own slots; other != cell skips it.
			if (other != null && other != cell && other.getCellExpandAttr() != null
					&& other.getCellExpandAttr().getDirection() == direction) {
				// The parent's origin is returned, not the slot where it was met.
				return ColumnRow.valueOf(other.getColumn(), other.getRow());
			}
		}
		return null;
	}
}
