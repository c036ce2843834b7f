package com.fr.main.workbook;

import com.fr.main.FineBook;
import com.fr.report.report.ResultReport;

/**
 * The result of executing a template book.
 */
public interface ResultWorkBook extends FineBook {

    ResultReport getResultReport(int index);
}
