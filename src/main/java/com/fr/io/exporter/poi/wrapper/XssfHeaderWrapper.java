/*
 * Forwards the left, center and right texts of a page header unchanged to POI's Header, each part
 * set on its own.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Header;

/**
 * The page header of an xlsx sheet.
 */
public class XssfHeaderWrapper implements POIHeaderFooterAction {
    private Header header;

    public XssfHeaderWrapper(Header header) {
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
