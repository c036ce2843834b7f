package com.fr.report.core.layer;

import java.util.List;

/**
 * Is given, one by one, the result cells of each node made under a cell.
 */
public abstract class BoxVisitor implements ArrayVisitor {

	public void runArray(List<BoxCell> cells) {
		for (int i = 0, len = cells.size(); i < len; i++) {
			// Cells are visited in list order.
			run(cells.get(i));
		}
	}

	public abstract void run(BoxCell cell);
}
