/*
 * Forwards each cell operation unchanged to a POI Cell, so exporters write values and formulas
 * without knowing the workbook's format.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Cell;

/**
 * A cell of an xlsx sheet, whole or streamed.
 */
public class XssfCellWrapper implements POICellAction {
    private Cell cell;

    public XssfCellWrapper(Cell cell) {
        this.cell = cell;
    }

    public Object getCell() {
        return cell;
    }

    /**
     * The int goes to POI as is, so the interface's codes must equal POI's cell type constants: 0
     * numeric, 1 string, 2 formula.
     */
    public void setCellType(int type) {
        cell.setCellType(type);
    }

    public void setCellValue(String value) {
        cell.setCellValue(value);
    }

    public void setCellValue(double value) {
        cell.setCellValue(value);
    }

    public void setCellFormula(String formula) {
        cell.setCellFormula(formula);
    }

    public String getCellFormula() {
        return cell.getCellFormula();
    }
}
