package com.fr.performance.status;

/**
 * What a report session is doing.
 */
public enum ReportStatus {
    EXECUTING, EXPORT_EXCEL_2003, EXPORT_EXCEL_2007, COMPLETE
}
