package com.fr.report.report;

/**
 * A result sheet of page mode.
 */
public interface PageECReport extends ResultECReport, PageReport {
}
