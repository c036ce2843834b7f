package com.fr.report.report;

import com.fr.report.elementcase.ElementCase;

/**
 * A sheet made of one element case.
 */
public interface ECReport extends Report, ElementCase {
}
