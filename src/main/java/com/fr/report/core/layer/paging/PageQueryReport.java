package com.fr.report.core.layer.paging;

import com.fr.cache.list.IntList;
import com.fr.page.ECPageSet;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.core.ActiveReport;
import com.fr.report.core.layer.PageContext;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.stable.FT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A sheet shown page by page as its pages are queried: it is calculated when first read, in page
 * mode, and each page of that result holds countPerPage records of its data set.
 */
public class PageQueryReport extends ActiveReport {

	private Map parameterMap;
	private int countPerPage;
	private ResultECReport result;

	public PageQueryReport(WorkSheet sheet, Map parameterMap, int countPerPage) {
		super(sheet);
		this.parameterMap = parameterMap;
		this.countPerPage = countPerPage;
	}

	private ResultECReport ensureResult() {
		if (result == null) {
			// Calculated on the first call and kept. Every accessor below goes through here, so
			// later calls reuse the same result and the parameter map given at construction.
			result = new PageContext(packee, parameterMap, null, packee.getTableDataSource()).execute(ActorFactory.getActor("page"));
			result.setResultWorkBook(getResultWorkBook());
		}
		return result;
	}

	public PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting) {
		ResultECReport report = ensureResult();
		return new ECPageSet(report, paperSetting, recordPages(report));
	}

	/**
	 * The row ranges of each page: the rows above the first record, countPerPage records, the rows
	 * below the last record. A record is the rows made from the template rows of the sheet's first
	 * top-to-bottom data column; without one, all rows make one page.
	 */
	private List recordPages(ResultECReport report) {
		TemplateCellElement column = null;
		for (Iterator it = packee.cellIterator(); it.hasNext(); ) {
			TemplateCellElement cell = (TemplateCellElement) it.next();
			CellExpandAttr attr = cell.getCellExpandAttr();
			// Of the top-to-bottom data columns, the one on the highest row wins. On a tie the
			// first one met in the iteration stays, as the test is strict.
			if (cell.getValue() instanceof DSColumn && attr != null && attr.getDirection() == CellExpandAttr.TOP_TO_BOTTOM
					&& (column == null || cell.getRow() < column.getRow())) {
				column = cell;
			}
		}
		int[] rows = report.getRowMappingArray();
		IntList starts = new IntList();
		int end = 0;
		for (int i = 0; column != null && i < rows.length; i++) {
			// rows maps each result row to its template row. Every result row from the column's
			// row span belongs to a record and moves end past it; only one from the column's first
			// row starts a record.
			if (rows[i] >= column.getRow() && rows[i] < column.getRow() + column.getRowSpan()) {
				if (rows[i] == column.getRow()) {
					starts.add(i);
				}
				end = i + 1;
			}
		}
		List pages = new ArrayList();
		if (starts.size() == 0) {
			pages.add(new FT[]{new FT(0, report.getRowCount())});
		}
		// Example: starts 2,5,8,11, end 14, 16 rows and countPerPage 2 give two pages:
		// (0,2),(2,8),(14,16) and (0,2),(8,14),(14,16). The rows above and below the records
		// repeat on every page.
		for (int i = 0; i < starts.size(); i += countPerPage) {
			List ranges = new ArrayList();
			if (starts.get(0) > 0) {
				ranges.add(new FT(0, starts.get(0)));
			}
			ranges.add(new FT(starts.get(i), i + countPerPage < starts.size() ? starts.get(i + countPerPage) : end));
			if (end < report.getRowCount()) {
				ranges.add(new FT(end, report.getRowCount()));
			}
			pages.add(ranges.toArray(new FT[ranges.size()]));
		}
		return pages;
	}

	public CellElement getCellElement(int column, int row) {
		return ensureResult().getCellElement(column, row);
	}

	public Iterator cellIterator() {
		return ensureResult().cellIterator();
	}

	public int getColumnCount() {
		return ensureResult().getColumnCount();
	}

	public int getRowCount() {
		return ensureResult().getRowCount();
	}
}
