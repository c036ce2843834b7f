package com.fr.report.core.box;

/**
 * One instance of a template cell in the expansion, as the view reads it: the expansion of its
 * template cell it belongs to.
 */
public interface BoxElement {

    BoxElementBox getBEB();
}
