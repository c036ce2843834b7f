/*
 * Wraps a POI Font that may arrive after construction: the no-argument constructor leaves it null,
 * and setFont must supply one before any setter, since each setter calls straight through to it.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Font;

/**
 * A font of an xlsx workbook, whole or streamed.
 */
public class XssfFontWrapper implements POIFontAction {
    private Font font;

    public XssfFontWrapper() {
    }

    public XssfFontWrapper(Font font) {
        this.font = font;
    }

    public Object getFont() {
        return font;
    }

    /**
     * The argument must be a POI Font, such as one XssfWorkbookWrapper.createFont returns;
     * anything else throws ClassCastException.
     */
    public void setFont(Object font) {
        this.font = (Font) font;
    }

    /**
     * Takes twentieths of a point, so 240 gives 12 pt, the same as setFontHeightInPoints(12).
     */
    public void setFontHeight(short height) {
        font.setFontHeight(height);
    }

    public void setFontHeightInPoints(short height) {
        font.setFontHeightInPoints(height);
    }

    public void setFontName(String name) {
        font.setFontName(name);
    }

    public void setBoldweight(short weight) {
        font.setBoldweight(weight);
    }

    public void setItalic(boolean italic) {
        font.setItalic(italic);
    }

    public void setStrikeout(boolean strikeout) {
        font.setStrikeout(strikeout);
    }

    public void setTypeOffset(short offset) {
        font.setTypeOffset(offset);
    }

    public void setUnderline(byte underline) {
        font.setUnderline(underline);
    }

    public void setCharSet(byte charSet) {
        font.setCharSet(charSet);
    }
}
