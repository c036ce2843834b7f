package com.fr.report.core;

import com.fr.general.Inter;
import com.fr.main.FineBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.report.ResultReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;

import java.util.Collections;
import java.util.Iterator;

/**
 * A result report that works out its content itself, as it is read, from the template sheet it
 * packs: its book, settings, headers and footers, and column and row sizes are the template's.
 */
public abstract class ActiveReport implements ResultReport, CellElementCaseGetter {

	/** Logged when such a report is cut into pages. */
	protected static final String ALERT_INFO = Inter.getLocText("Layer-Pages_On_Demand");

	/**
	 * Every sheet setting reads and writes through this template, so a change made through this
	 * report changes the packed sheet.
	 */
	protected WorkSheet packee;
	private ResultWorkBook resultWorkBook;

	protected ActiveReport(WorkSheet packee) {
		this.packee = packee;
	}

	public ResultWorkBook getResultWorkBook() {
		return resultWorkBook;
	}

	public void setResultWorkBook(ResultWorkBook resultWorkBook) {
		this.resultWorkBook = resultWorkBook;
	}

	/**
	 * The report is its own single element case.
	 */
	public Iterator iteratorOfElementCase() {
		return Collections.singletonList(this).iterator();
	}

	/** A saved result book keeps the template, which works the content out again. */
	public void writeCommonXML(XMLPrintWriter writer) {
		packee.writeXML(writer);
	}

	public UNIT getColumnWidth(int column) {
		return packee.getColumnWidth(column);
	}

	public UNIT getRowHeight(int row) {
		return packee.getRowHeight(row);
	}

	public FineBook getBook() {
		return packee.getBook();
	}

	public void setBook(FineBook book) {
		packee.setBook(book);
	}

	public ReportSettingsProvider getReportSettings() {
		return packee.getReportSettings();
	}

	public void setReportSettings(ReportSettingsProvider reportSettings) {
		packee.setReportSettings(reportSettings);
	}

	public ReportPageAttrProvider getReportPageAttr() {
		return packee.getReportPageAttr();
	}

	public void setReportPageAttr(ReportPageAttrProvider reportPageAttr) {
		packee.setReportPageAttr(reportPageAttr);
	}

	public ReportHFProvider getHeader(int pageType) {
		return packee.getHeader(pageType);
	}

	public void setHeader(int pageType, ReportHFProvider header) {
		packee.setHeader(pageType, header);
	}

	public ReportHFProvider getFooter(int pageType) {
		return packee.getFooter(pageType);
	}

	public void setFooter(int pageType, ReportHFProvider footer) {
		packee.setFooter(pageType, footer);
	}

	public Object clone() throws CloneNotSupportedException {
		ActiveReport cloned = (ActiveReport) super.clone();
		// super.clone would share the template that every setter writes through, so the clone gets
		// its own copy; the result book stays shared.
		cloned.packee = (WorkSheet) packee.clone();
		return cloned;
	}
}
