package com.fr.report.core.layer;

import com.fr.stable.ColumnRow;
import com.fr.stable.script.ColumnRowLiteral;
import com.fr.stable.script.ColumnRowRange;

/**
 * Reads a cell range of a formula as grid indexes.
 */
public class ColumnRowRangeUtils {

	private ColumnRowRangeUtils() {
	}

	/**
	 * {column, row, column span, row span} of the rectangle the range covers, or Integer.MAX_VALUE
	 * first when an end names no cell.
	 */
	public static int[] toIndexes(ColumnRowRange range) {
		ColumnRow from = target(range.getFrom());
		ColumnRow to = range.getTo() == null ? from : target(range.getTo());
		if (from == null || to == null) {
			// Integer.MAX_VALUE as the column marks a range with no cell; both spans are 0.
			return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
		}
		int column = Math.min(from.column, to.column);
		int row = Math.min(from.row, to.row);
		// The ends may come in any order. Example: from (2,4) to (0,1) gives {0,1,3,4}.
		return new int[]{column, row, Math.max(from.column, to.column) - column + 1, Math.max(from.row, to.row) - row + 1};
	}

	private static ColumnRow target(ColumnRowLiteral literal) {
		ColumnRow cr = literal == null ? null : literal.getTargetColumnRow();
		// A negative column or row counts as naming no cell.
		return cr == null || cr.column < 0 || cr.row < 0 ? null : cr;
	}
}
