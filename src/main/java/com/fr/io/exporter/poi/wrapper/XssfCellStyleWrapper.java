/*
 * Forwards each style setting unchanged to a POI CellStyle. Because it holds the common CellStyle
 * interface, one wrapper serves every workbook type that hands such styles out.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

/**
 * A cell style of an xlsx workbook, whole or streamed.
 */
public class XssfCellStyleWrapper implements POICellStyleAction {
    private CellStyle style;

    public XssfCellStyleWrapper(CellStyle style) {
        this.style = style;
    }

    /**
     * The value is an index into the workbook's table of data formats, not a format pattern.
     */
    public void setDataFormat(short format) {
        style.setDataFormat(format);
    }

    /**
     * The font wrapper must hold a POI Font, as XssfFontWrapper does; any other object fails the
     * cast with a ClassCastException, and a wrapper whose font is unset hands POI null.
     */
    public void setFont(POIFontAction font) {
        style.setFont((Font) font.getFont());
    }

    public void setBorderTop(short border) {
        style.setBorderTop(border);
    }

    public void setBorderLeft(short border) {
        style.setBorderLeft(border);
    }

    public void setBorderBottom(short border) {
        style.setBorderBottom(border);
    }

    public void setBorderRight(short border) {
        style.setBorderRight(border);
    }

    public void setWrapText(boolean wrap) {
        style.setWrapText(wrap);
    }

    public void setRotation(short rotation) {
        style.setRotation(rotation);
    }

    public void setAlignment(short alignment) {
        style.setAlignment(alignment);
    }

    public void setVerticalAlignment(short alignment) {
        style.setVerticalAlignment(alignment);
    }
}
