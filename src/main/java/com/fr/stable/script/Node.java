package com.fr.stable.script;

import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

/** A node of a parsed formula. */
public interface Node {

	/**
	 * Evaluation failures are thrown as UtilEvalError.
	 */
	Object eval(Calculator calculator) throws UtilEvalError;

	/** Hands every atom below this node to the hunter. */
	void traversal4Tiny(ColumnRowHunter hunter);

	/** The formula text of this node, its cell references rewritten by the calculator's ExTool. */
	String exString(Calculator calculator);
}
