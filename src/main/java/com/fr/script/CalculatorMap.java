/*
 * Builds maps from parameter name to value, either from a parameter array or by copying another
 * map; each factory returns an empty map when its input is null.
 */
package com.fr.script;

import com.fr.base.Parameter;

import java.util.HashMap;
import java.util.Map;

/** Parameter values by name. */
public class CalculatorMap extends HashMap {

	public static CalculatorMap createEmptyMap() {
		return new CalculatorMap();
	}

	/** The parameters' values by their names. */
	public static CalculatorMap create(Parameter[] parameters) {
		CalculatorMap map = new CalculatorMap();
		// The null check sits in the loop condition, so a null array gives an empty map; with
		// duplicate names, the later parameter's value wins.
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			map.put(parameters[i].getName(), parameters[i].getValue());
		}
		return map;
	}

	public static CalculatorMap create(Map map) {
		CalculatorMap calculatorMap = new CalculatorMap();
		if (map != null) {
			calculatorMap.putAll(map);
		}
		return calculatorMap;
	}
}
