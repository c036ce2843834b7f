package com.fr.io.importer;

import com.fr.main.FineBook;
import com.fr.main.impl.WorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.report.ECReport;
import com.fr.report.stable.ReportSettings;
import com.fr.report.worksheet.WorkSheet;

/**
 * Builds the template book an Excel file is read into: one sheet per Excel sheet, one template
 * cell per Excel cell.
 */
public class TemplateBookAdapter {

	private WorkBook book;

	public FineBook getBookInstance() {
		// Made on first use and reused, so every sheet goes into the one book.
		if (book == null) {
			book = new WorkBook();
		}
		return book;
	}

	/**
	 * Each call adds a new sheet to the book under that name.
	 */
	public ECReport getChildReportInstance(String name) {
		WorkSheet sheet = new WorkSheet();
		// Its own settings, to take the Excel sheet's page setup.
		sheet.setReportSettings(new ReportSettings());
		((WorkBook) getBookInstance()).addReport(name, sheet);
		return sheet;
	}

	public CellElement addNewCellElement(ECReport report, int column, int row, int columnSpan, int rowSpan, Object value) {
		// Added to the report and also returned, so the caller can go on setting it.
		CellElement cell = new DefaultTemplateCellElement(column, row, columnSpan, rowSpan, value);
		report.addCellElement(cell);
		return cell;
	}
}
