package com.fr.report.report;

import com.fr.write.DMLReport;

/** A data-entry sheet of a result book. */
public interface WriteECReport extends ResultReport, DMLReport {
}
