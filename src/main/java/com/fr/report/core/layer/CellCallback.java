package com.fr.report.core.layer;

import com.fr.report.core.layer.paging.LayerSheetBase;

import java.util.List;

/**
 * Lays out one band of a layered report: the sibling nodes sharing rows, led by the entry and
 * ending at the row splitIndex. True stops the walk over the further bands.
 */
public interface CellCallback {

	/**
	 * Returning true skips all further bands; false goes on to the next.
	 */
	boolean visit(LayerSheetBase.LayerNode entry, List nodes, int splitIndex);
}
