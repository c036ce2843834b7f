package com.fr.report.report;

import com.fr.io.importer.ExcelImportUncertainRect;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.worksheet.CalculatableReport;
import com.fr.stable.ColumnRow;
import com.fr.write.AppendRowData;
import com.fr.write.DMLReport;
import com.fr.write.WriteException;

import java.util.List;
import java.util.Map;

/**
 * A result sheet of data entry: recalculated from its edited cells, with the attributes of its
 * template; its structure changes only through appending and deleting rows.
 */
public interface WriteECReport extends CalculatableReport, DMLReport {

    <T> T getAttributeTarget(String xmlTag);

    /**
     * The last result cell made from the template cell.
     */
    ColumnRow getResultColumnRow(ColumnRow columnRow);

    /**
     * Recalculates from the cells edited in the old result, with the request's parameters.
     */
    void recalculate(Report oldResult, Map requestParameterMap);

    /**
     * The template cells whose expansion an imported Excel file decides.
     */
    ExcelImportUncertainRect findUnCertainWriteExpandRect();

    /**
     * How far the cell expanded, along the direction asked or across it; -1 when unknown.
     */
    int getBoxExpandSize(int column, int row, boolean isHorizontal);

    WriteCellElement getWriteCellElement(int column, int row);

    /**
     * Appends num copies of the rows (or columns) of the cell's block, without its buttons.
     */
    AppendRowData simpleAppendData(ColumnRow columnRow, boolean expandRow, int num, boolean isSameStyle, boolean recal) throws WriteException;

    /**
     * Marks the row (or column) of the cell's block deleted, without recalculating.
     */
    void simpleDeleteData(ColumnRow columnRow) throws WriteException;

    /**
     * Like the two-argument recalculate, with isShare passed on; the list comes back to the
     * caller.
     */
    List recalculate(Report oldResult, Map requestParameterMap, boolean isShare);

    /**
     * A copy of the report for printing, its widgets drawn as pictures.
     */
    ResultECReport processWidgetAsImage(ResultECReport report);

    void removeAllCellElements();

    void addFloatElement(FloatElement floatElement);

    /**
     * Forward and backward move the element one step in the stacking order; front and back move it
     * to the end.
     */
    void bringFloatElementForward(FloatElement floatElement);

    void bringFloatElementToFront(FloatElement floatElement);

    void sendFloatElementBackward(FloatElement floatElement);

    void sendFloatElementToBack(FloatElement floatElement);

    boolean removeFloatElement(FloatElement floatElement);

    void removeAllFloatElements();

    void insertColumn(int column);

    void insertRow(int row);

    void removeColumn(int column);

    void removeRow(int row);

    /**
     * The merged area starts at the column and row and spans the given counts of columns and rows.
     */
    void merge(int columnIndex, int rowIndex, int columnSpan, int rowSpan);
}
