package com.fr.report.core.utils;

import com.fr.base.ResultFormula;
import com.fr.report.cell.CellElement;
import com.fr.report.report.Report;

/**
 * A result formula left without a result in a recalculation, with its report and cell.
 */
public class RFRC {
	private final ResultFormula rf;
	private final Report currentReport;
	private final CellElement ce;

	/**
	 * The fields are final, so each instance keeps the same formula, report and cell.
	 */
	public RFRC(ResultFormula rf, Report currentReport, CellElement ce) {
		this.rf = rf;
		this.currentReport = currentReport;
		this.ce = ce;
	}

	public Report getCurrentReport() {
		return currentReport;
	}

	public CellElement getCe() {
		return ce;
	}
}
