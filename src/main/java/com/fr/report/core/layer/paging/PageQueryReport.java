package com.fr.report.core.layer.paging;

import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.core.ActiveReport;
import com.fr.report.core.layer.PageContext;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;

import java.util.Iterator;
import java.util.Map;

/**
 * A sheet shown page by page as its pages are queried: it is calculated when first read, in page
 * mode, and its pages are those of that result.
 */
public class PageQueryReport extends ActiveReport {

	private Map parameterMap;
	private ResultECReport result;

	public PageQueryReport(WorkSheet sheet, Map parameterMap, int countPerPage) {
		super(sheet);
		// The pages are cut by the paper, not by countPerPage data rows.
		this.parameterMap = parameterMap;
	}

	private ResultECReport ensureResult() {
		if (result == null) {
			result = new PageContext(packee, parameterMap, null, packee.getTableDataSource()).execute(ActorFactory.getActor("page"));
			result.setResultWorkBook(getResultWorkBook());
		}
		return result;
	}

	public PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting) {
		return ensureResult().generateReportPageSet(paperSetting);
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
