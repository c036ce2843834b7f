package com.fr.report.core.layer;

import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.CalculatorProvider;

import java.util.Map;

/**
 * Keeps the place a condition of a cell reference is written in while the condition runs over
 * the candidate cells: &amp;A1 gives the index A1 has there (the map of template position to
 * result index); other references fall to the context.
 */
public class NameSpaceHolder extends AbstractNameSpace {
	private final Map indexMap;
	private final PageContext context;

	public NameSpaceHolder(Map indexMap, PageContext context) {
		this.indexMap = indexMap;
		this.context = context;
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		if (var instanceof CRAddress) {
			// An index recorded for the target takes precedence. An unmapped reference is resolved
			// by the context, as in a normal run.
			Object index = indexMap.get(((CRAddress) var).getTarget());
			return index != null ? index : context.resolveCRAddress((CRAddress) var);
		}
		// Only cell addresses are answered here; any other variable gives null.
		return null;
	}
}
