package com.fr.report.core.layer;

import com.fr.stable.ColumnRow;

/**
 * Appends copies of a block of columns to its right: each copy has one column per template
 * column of the block.
 */
public class ColumnAppender implements AppendStrategy {

	private final int num;
	private final PageContext context;

	public ColumnAppender(boolean expandRow, int num, PageContext context) {
		this.num = num;
		this.context = context;
	}

	public int computeInsertCount(CellRect af, CellRect be) {
		int width = be.right - be.left + 1;
		int[] templateColumns = new int[width * num];
		for (int i = 0; i < templateColumns.length; i++) {
			// The template columns repeat once per copy. Example: left 3, width 2, num 3 gives
			// 3,4,3,4,3,4.
			templateColumns[i] = be.left + i % width;
		}
		// The columns go right after the block's last result column.
		return context.getBoxCase().insertColumns(af.right + 1, templateColumns);
	}

	public ColumnRow[] newPositions(CellRect cellAf, CellRect cellBe, CellRect af, CellRect be) {
		int width = be.right - be.left + 1;
		ColumnRow[] positions = new ColumnRow[num];
		for (int k = 0; k < num; k++) {
			// Example: af.right 10, width 2, cell one column into the block: the copies land in
			// columns 12, 14 and 16, on the cell's own row.
			positions[k] = ColumnRow.valueOf(af.right + 1 + k * width + cellBe.left - be.left, cellAf.top);
		}
		return positions;
	}
}
