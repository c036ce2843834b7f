package com.fr.report.report;

import com.fr.io.importer.ExcelImportUncertainRect;
import com.fr.report.cell.WriteCellElement;
import com.fr.stable.ColumnRow;
import com.fr.write.DMLReport;
import com.fr.write.WriteException;

import java.util.Map;

/**
 * A result sheet of a data-entry report: its cells are edited, rows appended and the sheet
 * recalculated; an Excel file can be imported into it.
 */
public interface WriteECReport extends ResultECReport, DMLReport {

    /**
     * The expanding cells an imported Excel file is matched against.
     */
    ExcelImportUncertainRect findUnCertainWriteExpandRect();

    /**
     * How many copies the template cell at (column, row) expanded into, down or across.
     */
    int getBoxExpandSize(int column, int row, boolean vertical);

    /**
     * Appends num copies of the expansion the cell at columnRow belongs to.
     */
    Object simpleAppendData(ColumnRow columnRow, boolean expandRow, int num, boolean isSameStyle, boolean recal) throws WriteException;

    WriteCellElement getWriteCellElement(int column, int row);

    void recalculate(Report oldResult, Map requestParameterMap);
}
