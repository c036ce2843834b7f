package com.fr.report.core.layer;

/**
 * The template area an expanding cell carries with it: its first and last column and row.
 */
public class ExpandRange {
	public final int leftColumn;
	public final int topRow;
	public final int rightColumn;
	public final int bottomRow;

	/**
	 * All four bounds are inclusive indexes, as ExpandCell.getRange fills them.
	 */
	public ExpandRange(int leftColumn, int topRow, int rightColumn, int bottomRow) {
		this.leftColumn = leftColumn;
		this.topRow = topRow;
		this.rightColumn = rightColumn;
		this.bottomRow = bottomRow;
	}
}
