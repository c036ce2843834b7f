package com.fr.report.report;

/** A report of a book. */
public interface Report {
}
