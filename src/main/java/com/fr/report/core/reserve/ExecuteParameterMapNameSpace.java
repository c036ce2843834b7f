/*
 * Looks up parameters and evaluates those whose value is a formula. The parent map lookup runs
 * first, and a Formula found there is evaluated on the same calculator that asked for the
 * variable.
 */
package com.fr.report.core.reserve;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.ParameterMapNameSpace;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CalculatorProvider;

import java.util.Map;

/** The parameters of an execution; a parameter whose value is a formula gives the formula's value. */
public class ExecuteParameterMapNameSpace extends ParameterMapNameSpace {

	private ExecuteParameterMapNameSpace(Map map) {
		super(map);
	}

	public static ExecuteParameterMapNameSpace create(Map map) {
		return new ExecuteParameterMapNameSpace(map);
	}

	public Object getVariable(Object var, CalculatorProvider calculator) {
		Object value = super.getVariable(var, calculator);
		// Only Formula values are evaluated; any other value, including null, is returned
		// unchanged.
		if (value instanceof Formula) {
			Formula formula = (Formula) value;
			try {
				return calculator.evalValue(formula.getPureContent());
			} catch (UtilEvalError e) {
				FRContext.getLogger().error("error happens at calculating parameter " + var + ": " + e.getMessage(), e);
				return null;
			}
		}
		return value;
	}
}
