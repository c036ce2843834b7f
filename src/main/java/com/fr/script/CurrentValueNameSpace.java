package com.fr.script;

import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;

/** Gives $$$, the current value (of the cell, or the item being sorted). */
public class CurrentValueNameSpace extends AbstractNameSpace {
	private Object currentValue;

	public CurrentValueNameSpace(Object currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * Lets one pushed name space serve item after item without being pushed again.
	 */
	public void setCurrentValue(Object currentValue) {
		this.currentValue = currentValue;
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		// Any other name, or a null current value, gives null, so the calculator goes on to the
		// next name space.
		return "$$$".equals(var) ? currentValue : null;
	}
}
