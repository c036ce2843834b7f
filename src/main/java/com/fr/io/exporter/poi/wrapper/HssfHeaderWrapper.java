/*
 * Adapts an xls page header to POIHeaderFooterAction, so headers and footers are set through one
 * interface; each of the three sections takes its text unchanged.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFHeader;

/**
 * The page header of an xls sheet.
 */
public class HssfHeaderWrapper implements POIHeaderFooterAction {
    private HSSFHeader header;

    public HssfHeaderWrapper(HSSFHeader header) {
        this.header = header;
    }

    public void setLeft(String text) {
        header.setLeft(text);
    }

    public void setCenter(String text) {
        header.setCenter(text);
    }

    public void setRight(String text) {
        header.setRight(text);
    }
}
