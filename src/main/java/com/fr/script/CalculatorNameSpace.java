package com.fr.script;

import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;

/** Resolves variables through another calculator, with all its name spaces. */
public class CalculatorNameSpace extends AbstractNameSpace {
	private Calculator calculator;

	public CalculatorNameSpace(Calculator calculator) {
		this.calculator = calculator;
	}

	/**
	 * The asking provider is ignored; the lookup follows the wrapped calculator's own order.
	 */
	public Object getVariable(Object var, CalculatorProvider provider) {
		return calculator.resolveVariable(var);
	}
}
