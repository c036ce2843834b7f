package com.fr.main.workbook;

import com.fr.main.FineBook;
import com.fr.page.PageSetChainProvider;
import com.fr.report.ResultWorkBookProvider;
import com.fr.report.report.ResultReport;

import java.util.List;

/**
 * The result of executing a template book.
 */
public interface ResultWorkBook extends FineBook, ResultWorkBookProvider {

    /**
     * The report at the index. Sheets skipped by a single-sheet execute hold ResultReport.EMPTY.
     */
    ResultReport getResultReport(int index);

    void removeReport(int index);

    /**
     * The pages of all its reports, each on its own paper (null or empty list: the reports' own).
     */
    PageSetChainProvider generateReportPageSet(List paperSettingList);

    Object clone() throws CloneNotSupportedException;
}
