package com.fr.report.core.layer;

import java.util.List;

/**
 * A rectangle of cells by its edges, right and bottom included.
 */
public class CellRect {

	/**
	 * right is less than left and bottom less than top, so the width right - left + 1 is 0: an
	 * empty rectangle. The instance is shared.
	 */
	private static final CellRect INSTANCE = new CellRect(0, 0, -1, -1);

	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public CellRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public static CellRect getInstance() {
		return INSTANCE;
	}

	/**
	 * The smallest rectangle holding all the given ones (null entries are passed over); this one
	 * when there are none.
	 */
	public CellRect union(List rects) {
		CellRect result = null;
		for (int i = 0, len = rects.size(); i < len; i++) {
			CellRect r = (CellRect) rects.get(i);
			if (r == null) {
				continue;
			}
			// The first non-null rectangle is taken as it is. Example: (1,1,2,2) with (0,3,1,4)
			// gives (0,1,2,4).
			result = result == null ? r : new CellRect(Math.min(result.left, r.left), Math.min(result.top, r.top),
					Math.max(result.right, r.right), Math.max(result.bottom, r.bottom));
		}
		return result == null ? this : result;
	}
}
