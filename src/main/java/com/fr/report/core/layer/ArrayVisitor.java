package com.fr.report.core.layer;

import java.util.List;

/**
 * Is given the result cells of each node made under a cell.
 */
public interface ArrayVisitor {

	/**
	 * Called once per node, with that node's whole list of cells.
	 */
	void runArray(List<BoxCell> cells);
}
