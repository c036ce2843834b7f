/*
 * Looks up a variable name in a map, first by the exact key. Only when that gives null does it
 * scan the entries for a string key that matches the name ignoring case.
 */
package com.fr.base;

import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;

import java.util.Iterator;
import java.util.Map;

/** Resolves parameter names by a map of values; names match without regard to case. */
public class ParameterMapNameSpace extends AbstractNameSpace {
	private Map map;

	protected ParameterMapNameSpace(Map map) {
		this.map = map;
	}

	public static ParameterMapNameSpace create(Map map) {
		return new ParameterMapNameSpace(map);
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		if (!(var instanceof String) || map == null) {
			return null;
		}
		Object value = map.get(var);
		// A key that is present but holds a null value also falls into the scan. The first
		// case-insensitive match in the map's iteration order wins.
		if (value == null) {
			for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				if (entry.getKey() instanceof String && ((String) var).equalsIgnoreCase((String) entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return value;
	}
}
