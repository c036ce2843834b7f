package com.fr.report.core.layer;

import com.fr.report.core.layer.paging.LayerSheetBase;

import java.util.List;

/**
 * Is given each entry of a layered sheet with its child nodes while the sheet is laid out.
 */
public interface CellCallback {

	/** Returns whether the layout is to stop here. */
	boolean visit(LayerSheetBase.LayerNode entry, List nodes, int splitIndex);
}
