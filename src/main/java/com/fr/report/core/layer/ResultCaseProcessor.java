package com.fr.report.core.layer;

import com.fr.report.cell.CellElement;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;

import java.util.Iterator;

/**
 * The last pass over a built result case: computes the formulas that could not be computed while
 * the cells were rendered one by one, now that every cell has its value.
 */
public class ResultCaseProcessor {

	private ResultCaseProcessor() {
	}

	public static void process(ResultElementCase resultCase, Calculator calculator) {
		// The current position is saved and restored afterwards, so the caller's calculator is
		// left as it was.
		ColumnRow current = calculator.getCurrentColumnRow();
		for (Iterator it = resultCase.cellIterator(); it.hasNext(); ) {
			CellElement cell = (CellElement) it.next();
			// Each cell is computed at its template position; a cell that is not a BoxCell gets
			// null.
			calculator.setCurrentColumnRow(cell instanceof BoxCell ? ((BoxCell) cell).getColumnRowFrom() : null);
			CellCalculator.calculate(cell, calculator);
		}
		calculator.setCurrentColumnRow(current);
	}
}
