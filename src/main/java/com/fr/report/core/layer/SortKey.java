package com.fr.report.core.layer;

/**
 * A result cell with the key its sort formula gave.
 */
public class SortKey {
	private final BoxCell boxCell;
	/**
	 * Package-private so that SortComparator reads it directly.
	 */
	final Object key;

	public SortKey(BoxCell boxCell, Object key) {
		this.boxCell = boxCell;
		this.key = key;
	}

	public BoxCell getBoxCell() {
		return boxCell;
	}
}
