package com.fr.main.workbook;

import com.fr.main.FineBook;
import com.fr.report.ResultWorkBookProvider;
import com.fr.report.report.ResultReport;

/**
 * The result of executing a template book.
 */
public interface ResultWorkBook extends FineBook, ResultWorkBookProvider {

    ResultReport getResultReport(int index);
}
