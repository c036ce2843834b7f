/*
 * Holds a POI ClientAnchor for placing pictures; getAnchor hands it back so a patriarch wrapper
 * can cast it, and setAnchorType forwards the int code as is.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.ClientAnchor;

/**
 * A drawing's place on an xlsx sheet.
 */
public class XssfClientAnchorWrapper implements POIClientAnchorAction {
    private ClientAnchor anchor;

    public XssfClientAnchorWrapper(ClientAnchor anchor) {
        this.anchor = anchor;
    }

    public Object getAnchor() {
        return anchor;
    }

    public void setAnchorType(int type) {
        anchor.setAnchorType(type);
    }
}
