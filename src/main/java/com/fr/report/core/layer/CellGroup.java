package com.fr.report.core.layer;

import java.util.ArrayList;
import java.util.List;

/**
 * The result cells of one relation node at one result position, with the result area its
 * template range covers there.
 */
public class CellGroup {
	/**
	 * column and row are the position; left, top, right and bottom are the band that BoundsHelper
	 * reads.
	 */
	public final int column;
	public final int row;
	final int left;
	final int top;
	final int right;
	final int bottom;
	public final List<BoxCell> cells = new ArrayList<BoxCell>();

	public CellGroup(int column, int row, int left, int top, int right, int bottom) {
		this.column = column;
		this.row = row;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void addCells(List<BoxCell> cells) {
		// A null list adds nothing.
		if (cells != null) {
			this.cells.addAll(cells);
		}
	}
}
