package com.fr.report.core.layer;

import com.fr.stable.ColumnRow;

import java.util.List;

/**
 * What an expansion step stands on: a result cell or a relation node. It knows its template
 * position, its left and up parents and the result cells it stands for.
 */
public interface ExpandSource {

	/**
	 * Its left parent as a source; getUpPE gives the up parent, as the type describes them.
	 */
	ExpandSource getLeftPE();

	ExpandSource getUpPE();

	/** The position of the template cell it comes from. */
	ColumnRow getColumnRowFrom();

	List<BoxCell> getResultBoxCE();
}
