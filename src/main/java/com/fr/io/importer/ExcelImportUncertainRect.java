package com.fr.io.importer;

import com.fr.report.cell.CellElement;

/**
 * The template cells of a data-entry sheet whose expansion an imported Excel file decides: those
 * of the chosen block, and those of the blocks expanding the other way.
 */
public class ExcelImportUncertainRect {

	private final CellElement[] uncertainRect;
	private final CellElement[] oppoUncertainRect;

	public ExcelImportUncertainRect() {
		this(new CellElement[0], new CellElement[0]);
	}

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
