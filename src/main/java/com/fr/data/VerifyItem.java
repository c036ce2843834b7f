package com.fr.data;

import com.fr.base.Formula;
import com.fr.stable.FormulaProvider;

/**
 * A built-in verify rule: a formula that must be true for every row it reads, and the message
 * shown where it is not.
 */
public class VerifyItem {

	private final Formula formula;
	private final String message;

	public VerifyItem(Formula formula, String message) {
		this.formula = formula;
		this.message = message;
	}

	/**
	 * Given out as the FormulaProvider interface; results keep the Formula itself.
	 */
	public FormulaProvider getFormula() {
		return formula;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The result of one check of the rule, not yet decided.
	 */
	public VerifyResult createVerifyResult() {
		// A new result each call, with no status or cells yet, so the rule can be checked many
		// times.
		return new VerifyResult(formula, message);
	}
}
