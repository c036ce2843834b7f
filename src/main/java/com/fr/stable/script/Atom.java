package com.fr.stable.script;

import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

/** A leaf of a formula that the name spaces resolve: a name, a cell range, a sheet or block reference. */
public abstract class Atom implements Node {

	public Object eval(Calculator calculator) throws UtilEvalError {
		// An atom has no value of its own; the calculator resolves it.
		return calculator.resolveVariable(this);
	}

	public void traversal4Tiny(ColumnRowHunter hunter) {
		// A leaf hands itself to the hunter; there are no children to visit.
		hunter.hunt(this);
	}

	public String exString(Calculator calculator) {
		return toString();
	}

	/** The cell range this atom names, or null. */
	public ColumnRowRange toColumnRowRange() {
		// Only range subclasses override this; other atoms name no cells.
		return null;
	}
}
