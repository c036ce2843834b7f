package com.fr.report.core.layer;

import com.fr.data.DataUtils;
import com.fr.report.cell.cellattr.core.group.DSColumn;

import java.util.Comparator;

/**
 * Orders sort keys by their key, ascending or descending as the cell's expand order says; any
 * other order keeps them as they are.
 */
public class SortComparator implements Comparator<SortKey> {
	private final int order;

	public SortComparator(int order) {
		this.order = order;
	}

	public int compare(SortKey k1, SortKey k2) {
		if (order == DSColumn.ASCENDING) {
			return DataUtils.compare(k1.key, k2.key);
		}
		if (order == DSColumn.DESCENDING) {
			// Descending order swaps the arguments.
			return DataUtils.compare(k2.key, k1.key);
		}
		// Every other order makes all keys equal, so a stable sort keeps the input order.
		return 0;
	}
}
