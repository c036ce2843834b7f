package com.fr.main.workbook;

import com.fr.report.report.WriteECReport;

/**
 * The result book of a data-entry report.
 */
public interface WriteWorkBook extends ResultWorkBook {

    WriteECReport getWriteReport(int index);
}
