/*
 * Adapts an xls cell to POICellAction, passing each value and formula straight to the wrapped
 * HSSFCell; getCell hands back that raw cell, as evalFormulaValue does when it queues a formula
 * cell.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * A cell of an xls sheet.
 */
public class HssfCellWrapper implements POICellAction {
    private HSSFCell cell;

    public HssfCellWrapper(HSSFCell cell) {
        this.cell = cell;
    }

    public Object getCell() {
        return cell;
    }

    public void setCellType(int type) {
        cell.setCellType(type);
    }

    public void setCellValue(String value) {
        cell.setCellValue(value);
    }

    public void setCellValue(double value) {
        cell.setCellValue(value);
    }

    /**
     * POI expects the formula without a leading '='.
     */
    public void setCellFormula(String formula) {
        cell.setCellFormula(formula);
    }

    public String getCellFormula() {
        return cell.getCellFormula();
    }
}
