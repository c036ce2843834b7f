package com.fr.stable.script;

import com.fr.stable.ColumnRow;

/**
 * Rewrites the cell references of a formula (Calculator.exStatement), e.g. from template cells to the
 * expanded result cells, or past the rows and columns an export hides. Set on the calculator under TAG.
 */
public interface ExTool {
	/**
	 * The attribute key under which ColumnRowRange.exString looks the tool up on the calculator.
	 */
	String TAG = "__ex_tool__";

	/** Whether rewriting also records the relations between the formula's cell and the cells it references. */
	void setCreateRelation(boolean createRelation);

	/** The text that stands for the range in the formula of the cell at currentColumnRow (null when none is given). */
	String ex(CalculatorProvider calculator, ColumnRow currentColumnRow, ColumnRowRange range);
}
