package com.fr.report.core.sheet;

import com.fr.main.TemplateWorkBook;
import com.fr.report.core.layer.PageContext;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;

import java.util.Map;

/**
 * Runs the sheets of a book, a sheet named by another's formula (Sheet2!A1) first.
 */
public class SheetSequenceExecutor extends SequenceExecutor {

	private TemplateWorkBook book;

	public SheetSequenceExecutor(TemplateWorkBook book, Map parameterMap, Actor actor) {
		// The arrays are sized once, to the number of sheets the book has now.
		super(book.getReportCount(), parameterMap, actor);
		this.book = book;
	}

	protected String getTargetName(int index) {
		return book.getReportName(index);
	}

	public TemplateElementCase getTemplateByIndex(int index) {
		return (WorkSheet) book.getTemplateReport(index);
	}

	protected SheetExecutor createExecutor(int index) {
		// The run changes the sheet it works on (privileges, default parents): a copy of it.
		WorkSheet sheet;
		try {
			sheet = (WorkSheet) book.getTemplateReport(index).clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// The copy's own data source serves its reads, and this sequence is passed along with it.
		return new PageContext(sheet, parameterMap, this, sheet.getTableDataSource());
	}

	protected ResultElementCase run(SheetExecutor executor) {
		// Expansion runs first; the value it returns is passed on as the start time of building
		// the report.
		return executor.execute4ECReport(actor, executor.execute4Expand(actor));
	}
}
