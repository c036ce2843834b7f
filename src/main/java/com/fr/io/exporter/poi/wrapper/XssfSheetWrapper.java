/*
 * Forwards vertical centering, margins and page breaks unchanged to a POI Sheet.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A sheet of an xlsx workbook.
 */
public class XssfSheetWrapper implements POISheetAction {
    private Sheet sheet;

    public XssfSheetWrapper(Sheet sheet) {
        this.sheet = sheet;
    }

    public void setVerticallyCenter(boolean center) {
        sheet.setVerticallyCenter(center);
    }

    /**
     * The short picks the side by the interface's codes, so setMargin((short) 2, 0.75) sets a top
     * margin of 0.75 inch.
     */
    public void setMargin(short margin, double size) {
        sheet.setMargin(margin, size);
    }

    public void setColumnBreak(short column) {
        sheet.setColumnBreak(column);
    }

    public void setRowBreak(int row) {
        sheet.setRowBreak(row);
    }
}
