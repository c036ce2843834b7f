package com.fr.main.workbook;

import com.fr.report.report.WriteECReport;

import java.util.Map;

/**
 * The result book of data entry: its sheets are write sheets, filled in and submitted.
 */
public class WriteWorkBook extends AbstractResWorkBook {

    public WriteWorkBook(Map parameterMap) {
        super(parameterMap);
    }

    public WriteECReport getWriteReport(int index) {
        // This casts, so a sheet that is not a WriteECReport throws ClassCastException.
        return (WriteECReport) getReport(index);
    }
}
