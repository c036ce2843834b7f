/*
 * Exposes an xlsx workbook through the shared workbook interface, forwarding each call to POI's
 * common Workbook so that any Workbook implementation fits. Only getFontAt returns a wrapper; the
 * rest hand back POI objects.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * An xlsx workbook, whole or streamed.
 */
public class XssfWorkbookWrapper implements POIWorkbookAction {
    private Workbook workbook;

    public XssfWorkbookWrapper(Workbook workbook) {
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
     * Builds a new wrapper on each call; the POI font it holds is the workbook's own, so its
     * setters change that font.
     */
    public POIFontAction getFontAt(short index) {
        return new XssfFontWrapper(workbook.getFontAt(index));
    }
}
