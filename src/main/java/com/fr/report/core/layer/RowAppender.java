package com.fr.report.core.layer;

import com.fr.stable.ColumnRow;

/**
 * Appends copies of a block of rows below it: each copy has one row per template row of the
 * block, with the template's rows in the row mapping.
 */
public class RowAppender implements AppendStrategy {

	private final int num;
	private final PageContext context;

	/**
	 * expandRow is taken by both appenders alike; the direction decides which one appends.
	 */
	public RowAppender(boolean expandRow, int num, PageContext context) {
		this.num = num;
		this.context = context;
	}

	public int computeInsertCount(CellRect af, CellRect be) {
		int[] templateRows = new int[be.bottom - be.top + 1];
		for (int i = 0; i < templateRows.length; i++) {
			templateRows[i] = be.top + i;
		}
		// Inserts num copies of the template rows directly below af. The returned count is rows
		// times copies: 3 rows times 2 copies gives 6.
		context.getBoxCase().insertRows(af.bottom + 1, templateRows, num);
		return templateRows.length * num;
	}

	public ColumnRow[] newPositions(CellRect cellAf, CellRect cellBe, CellRect af, CellRect be) {
		int height = be.bottom - be.top + 1;
		ColumnRow[] positions = new ColumnRow[num];
		for (int k = 0; k < num; k++) {
			// Copy k starts k block heights below af, and the cell keeps its offset within the
			// block. With af.bottom 9, height 3 and offset 1, the copies sit at rows 11 and 14.
			positions[k] = ColumnRow.valueOf(cellAf.left, af.bottom + 1 + k * height + cellBe.top - be.top);
		}
		return positions;
	}
}
