package com.fr.base.present;

import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ExTool;

/** How a cell shows its value: a dictionary's text for a code, a formula over the value... */
public interface Present extends Cloneable {
	/** The names of the parameters and cells the present depends on. */
	String[] dependence(CalculatorProvider calculator);

	/** Prepares the cells the present refers to, for the cell at columnRow of an executing sheet. */
	void analyzeCorrelative(CalculatorProvider calculator, ExTool exTool, ColumnRow columnRow);

	/** What the value shows as in the cell at columnRow. */
	Object present(Object value, CalculatorProvider calculator, ColumnRow columnRow);

	/** What the value shows as. */
	Object present(Object value, CalculatorProvider calculator);
}
