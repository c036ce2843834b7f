package com.fr.report.cell;

import com.fr.report.core.layer.BoxRelationNode;

/**
 * A cell of a result sheet of the data analysis view.
 */
public class DefaultViewCellElement extends AbstractAnalyCellElement {

	/**
	 * An empty cell: no rows, no value and no source node.
	 */
	public DefaultViewCellElement() {
		this(null, null, null);
	}

	public DefaultViewCellElement(int[] rows, Object value, BoxRelationNode beFrom) {
		super(rows, value, beFrom);
	}
}
