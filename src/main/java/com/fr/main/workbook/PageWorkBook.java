package com.fr.main.workbook;

import com.fr.report.report.PageReport;
import com.fr.report.report.Report;

/** A result book of page mode: its reports are paged results. */
public interface PageWorkBook extends ResultWorkBook {

    /**
     * The report at the index, as a paged result.
     */
    PageReport getPageReport(int index);

    void addReport(String reportName, Report report);
}
