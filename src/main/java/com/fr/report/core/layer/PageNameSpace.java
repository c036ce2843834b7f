package com.fr.report.core.layer;

import com.fr.base.Formula;
import com.fr.general.FArray;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;

import java.util.List;

/**
 * Resolves the cell references of formulas during an expansion: a cell of the template stands
 * for the expanded cells made from it that belong to the current place (one value, or an array of
 * them); &amp;A1 gives the index of the current A1 cell among its node's cells.
 */
public class PageNameSpace extends AbstractNameSpace {
	private final PageContext context;

	public PageNameSpace(PageContext context) {
		this.context = context;
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		if (var instanceof ColumnRowRange) {
			List<BoxCell> cells = context.resolveColumnRowRange((ColumnRowRange) var);
			// No matching cells gives null rather than an empty array.
			if (cells == null || cells.isEmpty()) {
				return null;
			}
			// A single cell gives its value itself. Several cells give an FArray in the order they
			// were resolved.
			if (cells.size() == 1) {
				return valueOf(cells.get(0));
			}
			FArray values = new FArray();
			for (int i = 0, len = cells.size(); i < len; i++) {
				values.add(valueOf(cells.get(i)));
			}
			return values;
		}
		if (var instanceof CRAddress) {
			// &A1-style addresses are passed to the context.
			return context.resolveCRAddress((CRAddress) var);
		}
		return null;
	}

	/** The value a formula reads from a cell: a formula cell gives its result. */
	private static Object valueOf(BoxCell cell) {
		Object value = cell.getValue();
		// A formula cell gives its computed result, not the Formula object.
		return value instanceof Formula ? ((Formula) value).getResult() : value;
	}
}
