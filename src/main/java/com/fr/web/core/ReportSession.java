package com.fr.web.core;

import com.fr.main.FineBook;
import com.fr.report.stable.fun.Actor;

/**
 * A session showing a report book: its id, title, book and the actor it runs with.
 */
public interface ReportSession {

    String getSessionID();

    String getWebTitle();

    FineBook getContextBook();

    Actor getActor();

    int getReportCount();

    /**
     * The name of the report at that index; getReportCount gives how many there are.
     */
    String getReportName(int index);

    void clearPrintPreviewPageSet();

    void clearPerformanceInfo();
}
