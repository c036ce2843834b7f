package com.fr.main.workbook;

import com.fr.report.report.AnalyReport;
import com.fr.report.report.Report;

/** A result book of the data analysis view. */
public interface AnalyWorkBook extends ResultWorkBook {

    /**
     * Counted from 0, like the index getReportIndex returns.
     */
    Report getAnalyReport(int idx);

    /** The place of the sheet in the book, -1 when it is not there. */
    int getReportIndex(AnalyReport sheet);
}
