package com.fr.performance.status;

/** What a session is doing. */
public enum ReportStatus {
    /**
     * A thread's status is set through RuntimeMonitor.setCurrentSessionStatus.
     */
    EXECUTING, COMPLETE, EXPORT_EXCEL_2003, EXPORT_EXCEL_2007
}
