package com.fr.report.report;

/**
 * A result report whose pages are made as they are asked for.
 */
public interface LazyPage extends ResultReport {
}
