package com.fr.report.elementcase;

import com.fr.page.ReportPageAttrProvider;

/**
 * An element case holding the result of an execution: for each result row and column, the
 * template row and column it came from.
 */
public interface ResultElementCase extends ElementCase {

    /**
     * Indexed by result row; each value is the template row that result row came from.
     */
    int[] getRowMappingArray();

    int[] getColumnMappingArray();

    ReportPageAttrProvider getReportPageAttr();
}
