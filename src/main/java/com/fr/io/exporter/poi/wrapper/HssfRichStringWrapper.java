/*
 * Adapts an xls rich text to POIRichStringAction: applyFont sets a font on a run of characters,
 * getPureContent gives the text without formatting, and getRichString the raw string to put in a
 * cell.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFont;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * A text in several fonts of an xls sheet.
 */
public class HssfRichStringWrapper implements POIRichStringAction<HSSFRichTextString> {
    private HSSFRichTextString string;

    public HssfRichStringWrapper(HSSFRichTextString string) {
        this.string = string;
    }

    /**
     * start is inclusive and end exclusive, as in POI, and the font must wrap an HSSFFont.
     */
    public void applyFont(int start, int end, POIFontAction font) {
        string.applyFont(start, end, (HSSFFont) font.getFont());
    }

    public String getPureContent() {
        return string.getString();
    }

    public HSSFRichTextString getRichString() {
        return string;
    }
}
