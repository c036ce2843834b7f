/*
 * Lets exporters style spans of an XSSFRichTextString through the shared interface, then take the
 * POI object itself back from getRichString.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * A text in several fonts of an xlsx sheet, whole or streamed.
 */
public class XssfRichStringWrapper implements POIRichStringAction<XSSFRichTextString> {
    private XSSFRichTextString string;

    public XssfRichStringWrapper(XSSFRichTextString string) {
        this.string = string;
    }

    /**
     * With the text "Hello", applyFont(1, 3, f) styles "el"; the wrapper must hold a POI Font, or
     * the cast fails.
     */
    public void applyFont(int start, int end, POIFontAction font) {
        string.applyFont(start, end, (Font) font.getFont());
    }

    public String getPureContent() {
        return string.getString();
    }

    public XSSFRichTextString getRichString() {
        return string;
    }
}
