package com.fr.report.report;

/**
 * A result report of cells in the data analysis view.
 */
public interface AnalyECReport extends AnalyReport, ResultECReport {
}
