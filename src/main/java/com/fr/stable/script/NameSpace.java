package com.fr.stable.script;

/** Resolves the names of formulas. (Borrowed: the formula engine owns this type.) */
public interface NameSpace {

	Object getVariable(Object name, CalculatorProvider calculator);
}
