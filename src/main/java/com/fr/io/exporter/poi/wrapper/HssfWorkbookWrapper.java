/*
 * Exposes an HSSF workbook through the shared workbook interface by passing each call straight to
 * POI, so export code can treat .xls and .xlsx alike. Only getFontAt returns a wrapper; the other
 * methods hand back POI objects or plain values.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * An xls workbook.
 */
public class HssfWorkbookWrapper implements POIWorkbookAction {
    private HSSFWorkbook workbook;

    public HssfWorkbookWrapper(HSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public Object getWorkbook() {
        return workbook;
    }

    public Object getSheet(String name) {
        return workbook.getSheet(name);
    }

    public void setSheetName(int index, String name) {
        workbook.setSheetName(index, name);
    }

    public int getNumberOfSheets() {
        return workbook.getNumberOfSheets();
    }

    public int addPicture(byte[] data, int format) {
        return workbook.addPicture(data, format);
    }

    public Object createFont() {
        return workbook.createFont();
    }

    /**
     * Builds a new wrapper on every call, so two calls for one index give distinct wrappers over
     * the same POI font.
     */
    public POIFontAction getFontAt(short index) {
        return new HssfFontWrapper(workbook.getFontAt(index));
    }
}
