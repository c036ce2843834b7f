package com.fr.report.report;

/**
 * A result report of the data analysis view.
 */
public interface AnalyReport extends ResultReport {
}
