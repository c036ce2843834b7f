package com.fr.stable;

/** A formula, as seen by what needs the cells it refers to. */
public interface FormulaProvider {
	/**
	 * The places of the cells the formula refers to.
	 */
	ColumnRow[] getRelatedColumnRows();
}
