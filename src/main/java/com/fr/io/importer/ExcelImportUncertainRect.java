package com.fr.io.importer;

import com.fr.report.cell.CellElement;

/**
 * The expanding (uncertain) cells of a data-entry sheet an Excel file is matched against: the
 * family chosen and the cells of the other families.
 */
public class ExcelImportUncertainRect {

	private CellElement[] uncertainRect;
	private CellElement[] oppoUncertainRect;

	public ExcelImportUncertainRect() {
		// Empty arrays rather than null, so callers can loop without checks.
		this(new CellElement[0], new CellElement[0]);
	}

	/**
	 * The arrays are kept as given, not copied; later changes to them show here.
	 */
	public ExcelImportUncertainRect(CellElement[] uncertainRect, CellElement[] oppoUncertainRect) {
		this.uncertainRect = uncertainRect;
		this.oppoUncertainRect = oppoUncertainRect;
	}

	public CellElement[] getUncertainRect() {
		return uncertainRect;
	}

	public CellElement[] getOppoUncertainRect() {
		return oppoUncertainRect;
	}
}
