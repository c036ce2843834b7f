/*
 * Adapts an xls sheet to POISheetAction for its page layout: vertical centering, margins and
 * column or row page breaks, each passed unchanged to the wrapped HSSFSheet.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * A sheet of an xls workbook.
 */
public class HssfSheetWrapper implements POISheetAction {
    private HSSFSheet sheet;

    public HssfSheetWrapper(HSSFSheet sheet) {
        this.sheet = sheet;
    }

    public void setVerticallyCenter(boolean center) {
        sheet.setVerticallyCenter(center);
    }

    /**
     * margin is POI's code for the side, such as the top margin, and size is in inches.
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
