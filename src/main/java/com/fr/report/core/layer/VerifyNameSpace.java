/*
 * One shared instance finds the sheet among the calculator's attributes and resolves the range
 * through the sheet's getSE. It collects the values of the cells, and a formula cell gives its
 * result.
 */
package com.fr.report.core.layer;

import com.fr.base.Formula;
import com.fr.general.FArray;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.elementcase.ElementCase;
import com.fr.stable.Primitive;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;

import java.util.List;

/**
 * Resolves the cell references of verify formulas on a data-entry sheet (the calculator's
 * ElementCase): the cells of deleted rows and columns are left out.
 */
public class VerifyNameSpace extends AbstractNameSpace {

	private static final VerifyNameSpace INSTANCE = new VerifyNameSpace();

	public static VerifyNameSpace getInstance() {
		return INSTANCE;
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		Object sheet = calculator.getAttribute(ElementCase.class);
		// Any other variable, or a sheet that is not a box case provider, gives null.
		if (!(var instanceof ColumnRowRange) || !(sheet instanceof BoxCaseProvider)) {
			return null;
		}
		List<BoxCell> cells = ((BoxCaseProvider) sheet).getSE().resolveColumnRowRange((ColumnRowRange) var);
		if (cells == null) {
			return null;
		}
		FArray values = new FArray();
		for (int i = 0, len = cells.size(); i < len; i++) {
			BoxCell cell = cells.get(i);
			if (cell instanceof WriteCellElement && ((WriteCellElement) cell).isDel()) {
				continue;
			}
			Object value = cell.getValue();
			values.add(value instanceof Formula ? ((Formula) value).getResult() : value);
		}
		// When every cell is deleted, the result is Primitive.NULL, not null. One value comes back
		// bare, and several come back as an array.
		if (values.length() == 0) {
			return Primitive.NULL;
		}
		return values.length() == 1 ? values.elementAt(0) : values;
	}
}
