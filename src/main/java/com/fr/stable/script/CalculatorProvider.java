package com.fr.stable.script;

import com.fr.stable.UtilEvalError;

/** What evaluates formula text (the report engine's calculator). */
public interface CalculatorProvider {
	Object evalValue(String statement) throws UtilEvalError;
}
