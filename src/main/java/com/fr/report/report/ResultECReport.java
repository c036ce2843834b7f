package com.fr.report.report;

import com.fr.report.elementcase.ResultElementCase;

/**
 * A result sheet made of one element case.
 */
public interface ResultECReport extends ECReport, ResultReport, ResultElementCase {
}
