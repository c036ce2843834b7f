package com.fr.io.importer;

import com.fr.stable.ColumnRow;
import com.fr.third.org.apache.poi.ddf.EscherClientAnchorRecord;

/**
 * A picture of an Excel sheet: its bytes and the anchor that places it over the cells.
 */
public abstract class AbstractExcelPicture {

	/**
	 * Set by subclasses; null for a picture without an anchor.
	 */
	protected EscherClientAnchorRecord clientAnchor;

	public abstract byte[] getData();

	/**
	 * The cell under the picture's top-left corner, or null without an anchor.
	 */
	public ColumnRow getLeftTopColumnRow() {
		// col1 and row1 are the column and row of the anchor's first cell.
		return clientAnchor == null ? null : ColumnRow.valueOf(clientAnchor.getCol1(), clientAnchor.getRow1());
	}
}
