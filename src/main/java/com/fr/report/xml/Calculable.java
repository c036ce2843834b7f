package com.fr.report.xml;

import com.fr.script.Calculator;

/**
 * A cell value that works out what the cell shows when the report is calculated.
 */
public interface Calculable {

	/**
	 * Evaluated against the calculator given, whose variables and name spaces resolve what it
	 * reads.
	 */
	Object result(Calculator calculator);
}
