package com.fr.report.report;

/** A result report of page mode, cut into pages on its paper. */
public interface PageReport extends ResultReport {
}
