package com.fr.report.core;

import com.fr.report.report.Report;

/**
 * A report wrapped around another; the wrapped one holds the cells.
 */
public interface PackedReport extends Report {

    Report getPackee();
}
