package com.fr.report.core.layer;

/**
 * Makes the relation nodes and result cells of an expansion; a mode (view, write) makes its own.
 */
public class BoxCEFactory {

	/** A node under its left and up parents: result cells, or nodes not yet expanded (either may be null). */
	public BoxRelationNode createBE(ExpandSource left, ExpandSource up) {
		// Subclasses override these three methods to make a mode's own kinds of nodes and cells.
		return new BoxRelationNode(left, up);
	}

	public BoxCell createBoxCE(Object value, BoxRelationNode node) {
		return new BoxCell(value, node);
	}

	/** A cell standing for the given data rows. */
	public BoxCell createBoxCEExtend(int[] rows, Object value, BoxRelationNode node) {
		// Nodes made under this cell later read these rows as their parent rows.
		return new ValueBoxCell(rows, value, node);
	}
}
