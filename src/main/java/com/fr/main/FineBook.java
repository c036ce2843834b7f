package com.fr.main;

import com.fr.data.TableDataSource;
import com.fr.io.attr.ReportExportAttr;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.report.mobile.ElementCaseMobileAttr;
import com.fr.report.report.Report;
import com.fr.web.attr.ReportWebAttr;

/**
 * A book of reports (sheets), by index and name, with its data sets and its web, parameter and
 * export settings.
 */
public interface FineBook extends TableDataSource {

    /**
     * Report indexes run from 0 to getReportCount() - 1.
     */
    int getReportCount();

    Report getReport(int index);

    /**
     * Indexed the same way as getReport.
     */
    String getReportName(int index);

    ReportWebAttr getReportWebAttr();

    ReportParameterAttr getReportParameterAttr();

    ReportExportAttr getReportExportAttr();

    /** How the book fits a mobile screen; null: as it is. */
    ElementCaseMobileAttr getReportMobileAttr();
}
