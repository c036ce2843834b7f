package com.fr.stable.script;

/** Resolves the variables of a formula: parameter names, cell ranges and other atoms. */
public interface NameSpace {

	/** The value of the variable, or null to leave it to the other name spaces. */
	Object getVariable(Object var, CalculatorProvider calculator);
}
