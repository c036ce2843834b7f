package com.fr.report.core.layer;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.general.PageCalRelationRuntimeException;
import com.fr.report.cell.CellElement;
import com.fr.report.stable.fun.Actor;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

/**
 * Computes the formula of a result cell that the expansion kept without a result, in the place
 * the cell has in the result.
 */
public class CellCalculator {

	private CellCalculator() {
	}

	public static void calculate(BoxCell cell, Calculator calculator, Actor actor) {
		calculate(cell, calculator);
	}

	/** Gives a formula value still lacking its result the result; leaves it unset when a cell it reads is not ready. */
	static void calculate(CellElement cell, Calculator calculator) {
		Object value = cell.getValue();
		// A value that is not a formula, or a formula with a result, is left alone. This makes
		// repeated passes cheap.
		if (!(value instanceof Formula) || ((Formula) value).getResult() != null) {
			return;
		}
		Formula formula = (Formula) value;
		try {
			// The content must not be empty; its first character, the leading "=", is dropped:
			// "=A1+1" evaluates "A1+1".
			formula.setResult(calculator.evalValue(formula.getContent().substring(1)));
		} catch (PageCalRelationRuntimeException e) {
			// a cell it reads is not computed yet: the result case pass tries again
		} catch (UtilEvalError e) {
			// The error is logged and the result stays null, so a later call evaluates again.
			FRContext.getLogger().error("error happens at calculating formula " + formula.getContent() + ": " + e.getMessage(), e);
		}
	}
}
