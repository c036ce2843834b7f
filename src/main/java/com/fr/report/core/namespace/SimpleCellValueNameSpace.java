package com.fr.report.core.namespace;

import com.fr.report.core.SimpleColumnRowNameSpace;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;

/**
 * Cell references of a formula read as the values of the cells of the report set on the
 * calculator (attribute Report.class).
 */
public class SimpleCellValueNameSpace extends AbstractNameSpace {

	private static final SimpleCellValueNameSpace INSTANCE = new SimpleCellValueNameSpace();

	public static SimpleCellValueNameSpace getInstance() {
		return INSTANCE;
	}

	private SimpleCellValueNameSpace() {
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		Object report = calculator.getAttribute(Report.class);
		if (!(var instanceof ColumnRowRange) || !(report instanceof ElementCase)) {
			return null;
		}
		return SimpleColumnRowNameSpace.resolveColumnRowRange((ColumnRowRange) var, (ElementCase) report);
	}
}
