package com.fr.stable;

import com.fr.stable.script.CalculatorProvider;

/** A value that names what it depends on (parameters, cells) for a calculator. */
public interface DependenceProvider {
	/**
	 * The names are given for the calculator passed, in whose context they are resolved.
	 */
	String[] dependence(CalculatorProvider calculator);
}
