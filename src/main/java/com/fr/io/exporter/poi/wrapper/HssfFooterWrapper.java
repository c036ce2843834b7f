/*
 * Adapts an xls page footer to POIHeaderFooterAction, sending the left, center and right texts
 * unchanged to the wrapped footer; HssfHeaderWrapper does the same for the header.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFooter;

/**
 * The page footer of an xls sheet.
 */
public class HssfFooterWrapper implements POIHeaderFooterAction {
    private HSSFFooter footer;

    public HssfFooterWrapper(HSSFFooter footer) {
        this.footer = footer;
    }

    public void setLeft(String text) {
        footer.setLeft(text);
    }

    public void setCenter(String text) {
        footer.setCenter(text);
    }

    public void setRight(String text) {
        footer.setRight(text);
    }
}
