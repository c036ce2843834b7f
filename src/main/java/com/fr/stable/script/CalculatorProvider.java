package com.fr.stable.script;

import com.fr.stable.UtilEvalError;

/** What name spaces and their callers see of the formula calculator. */
public interface CalculatorProvider {

	/**
	 * A value set on the calculator under the key, e.g. the ExTool under ExTool.TAG.
	 */
	Object getAttribute(Object key);

	Object evalValue(String statement) throws UtilEvalError;

	Object resolveVariable(Object var);
}
