package com.fr.view.core.cal;

import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ExpandSource;

/**
 * A node of the expansion in the data analysis view: it also keeps its place among the nodes of
 * its template cell.
 */
public class BE_ANALY extends BoxRelationNode {
	/**
	 * Stays 0 until setBebIndex is called.
	 */
	private int bebIndex;

	public BE_ANALY(ExpandSource leftCell, ExpandSource upCell) {
		super(leftCell, upCell);
	}

	public void setBebIndex(int bebIndex) {
		this.bebIndex = bebIndex;
	}
}
