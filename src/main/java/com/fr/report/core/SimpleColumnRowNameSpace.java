package com.fr.report.core;

import com.fr.base.Formula;
import com.fr.general.FArray;
import com.fr.report.cell.CellElement;
import com.fr.report.elementcase.ElementCase;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;

import java.util.Iterator;

/**
 * Cell references read plainly off a calculated element case, by the cells' places.
 */
public class SimpleColumnRowNameSpace {

	private SimpleColumnRowNameSpace() {
	}

	/**
	 * The value of the cell of a one-cell reference (null where there is none), else the values
	 * of the cells in the rectangle, row by row; a formula gives its result.
	 */
	public static Object resolveColumnRowRange(ColumnRowRange range, final ElementCase elementCase) {
		// No calculator is given; the cells' values are read as they stand.
		return range.resolve(null, new ColumnRowRange.IntersectAction() {
			public Object intersect(CalculatorProvider calculator, int column, int row, int colspan, int rowspan) {
				if (colspan == 1 && rowspan == 1) {
					return valueOf(elementCase.getCellElement(column, row));
				}
				FArray values = new FArray();
				for (Iterator it = elementCase.intersect(column, row, colspan, rowspan); it.hasNext(); ) {
					values.add(valueOf((CellElement) it.next()));
				}
				return values;
			}
		});
	}

	private static Object valueOf(CellElement cell) {
		Object value = cell == null ? null : cell.getValue();
		// A formula gives its stored result; nothing is calculated here.
		return value instanceof Formula ? ((Formula) value).getResult() : value;
	}
}
