package com.fr.script;

import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.NameSpace;

/**
 * Evaluates formulas against name spaces. (Borrowed: only the members the data sets call; the
 * formula engine owns this type.)
 */
public class Calculator implements CalculatorProvider {

	public Object evalValue(String statement) throws UtilEvalError {
		throw new UtilEvalError("No formula engine: " + statement);
	}

	public void pushNameSpace(NameSpace nameSpace) {
	}

	public boolean removeNameSpace(NameSpace nameSpace) {
		return false;
	}
}
