package com.fr.stable.script;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;

/** A cell reference of a formula: one cell (A1) or a rectangle (A1:B3). */
public class ColumnRowRange extends Atom {
	private ColumnRowLiteral from;
	private ColumnRowLiteral to;

	public ColumnRowRange(ColumnRowLiteral from, ColumnRowLiteral to) {
		this.from = from;
		this.to = to;
	}

	public static ColumnRowRange columnRow2Range(ColumnRow columnRow) {
		// One cell: no second end and no modifiers.
		return new ColumnRowRange(new ColumnRowLiteral(columnRow, null, null, null, null, null), null);
	}

	public ColumnRowLiteral getFrom() {
		return from;
	}

	public ColumnRowLiteral getTo() {
		return to;
	}

	public ColumnRowRange toColumnRowRange() {
		return this;
	}

	/** The rectangle: first column, first row, column count, row count. */
	int[] getBounds() {
		// A missing second end means a single cell. Min and abs make the order of the ends
		// irrelevant: ends (1,2) and (0,0) give {0,0,2,3}.
		ColumnRow a = from.getTargetColumnRow();
		ColumnRow b = to == null ? a : to.getTargetColumnRow();
		return new int[]{Math.min(a.column, b.column), Math.min(a.row, b.row),
				Math.abs(a.column - b.column) + 1, Math.abs(a.row - b.row) + 1};
	}

	/** Hands the rectangle of this range to the action. */
	public Object resolve(CalculatorProvider calculator, IntersectAction action) {
		int[] bounds = getBounds();
		return action.intersect(calculator, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public String exString(Calculator calculator) {
		ExTool exTool = (ExTool) calculator.getAttribute(ExTool.TAG);
		// Without an ExTool on the calculator, the range's own text is used unchanged.
		return exTool == null ? toString() : exTool.ex(calculator, calculator.getCurrentColumnRow(), this);
	}

	public String toString() {
		// Two ends are joined by ":", e.g. "A1:B3".
		return to == null ? from.toString() : from + ":" + to;
	}

	/** Gives the value of the cells of a rectangle. */
	public interface IntersectAction {
		/**
		 * column and row are the top-left cell; colspan and rowspan are at least 1.
		 */
		Object intersect(CalculatorProvider calculator, int column, int row, int colspan, int rowspan);
	}
}
