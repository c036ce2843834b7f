/*
 * Forwards the left, center and right texts of a page footer unchanged to POI's Footer, each part
 * set on its own.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Footer;

/**
 * The page footer of an xlsx sheet.
 */
public class XssfFooterWrapper implements POIHeaderFooterAction {
    private Footer footer;

    public XssfFooterWrapper(Footer footer) {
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
