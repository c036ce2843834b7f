/*
 * Supplies the expansion with its two kinds of objects: a BE_ANALY node built from the left and
 * upper sources, and DefaultViewCellElement cells bound to a node.
 */
package com.fr.view.core;

import com.fr.report.cell.DefaultViewCellElement;
import com.fr.report.core.layer.BoxCEFactory;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ExpandSource;
import com.fr.view.core.cal.BE_ANALY;

/**
 * Makes the nodes and cells of an expansion in the data analysis view.
 */
public class AnalyBoxFactory extends BoxCEFactory {

	public BoxRelationNode createBE(ExpandSource left, ExpandSource up) {
		return new BE_ANALY(left, up);
	}

	public BoxCell createBoxCE(Object value, BoxRelationNode node) {
		return new DefaultViewCellElement(null, value, node);
	}

	/**
	 * Passes the rows array on to the cell, where createBoxCE passes null instead.
	 */
	public BoxCell createBoxCEExtend(int[] rows, Object value, BoxRelationNode node) {
		return new DefaultViewCellElement(rows, value, node);
	}
}
