package com.fr.io.exporter.poi.wrapper;

/**
 * A cell of either Excel format, as the exporters use it.
 */
public interface POICellAction {

    /** The wrapped POI cell. */
    Object getCell();

    /** 0: number, 1: text, 2: formula. */
    void setCellType(int type);

    void setCellValue(String value);

    void setCellValue(double value);

    void setCellFormula(String formula);

    /**
     * Meant for a formula cell; POI refuses to read a formula from a cell of another type.
     */
    String getCellFormula();
}
