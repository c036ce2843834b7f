package com.fr.main.workbook;

import com.fr.report.report.WriteECReport;

/** The result book of data entry. */
public interface WriteWorkBook extends ResultWorkBook {

    WriteECReport getWriteReport(int index);
}
