package com.fr.report.core.box;

/**
 * A box of an expansion: one relation node made from a template cell.
 */
public interface BoxElement {

	/**
	 * The expansion of the template cell the box belongs to.
	 */
	BoxElementBox getBEB();
}
