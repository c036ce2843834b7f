package com.fr.report.report;

import com.fr.report.elementcase.ResultElementCase;

/**
 * A result sheet made of one element case.
 */
public interface ResultECReport extends ECReport, ResultReport, ResultElementCase {

    /**
     * The given report with the widgets of its cells painted as images, for printing and export.
     */
    ResultECReport processWidgetAsImage(ResultECReport report);
}
