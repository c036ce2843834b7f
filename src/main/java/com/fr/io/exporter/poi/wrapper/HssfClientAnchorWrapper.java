/*
 * Adapts an xls drawing anchor to POIClientAnchorAction; getAnchor returns the raw anchor, which
 * HssfPatriarchWrapper casts back to place a picture.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFClientAnchor;

/**
 * A drawing's place on an xls sheet.
 */
public class HssfClientAnchorWrapper implements POIClientAnchorAction {
    private HSSFClientAnchor anchor;

    public HssfClientAnchorWrapper(HSSFClientAnchor anchor) {
        this.anchor = anchor;
    }

    public Object getAnchor() {
        return anchor;
    }

    public void setAnchorType(int type) {
        anchor.setAnchorType(type);
    }
}
