/*
 * Adapts an xls cell style of the bundled POI to POICellStyleAction, the interface the Xssf
 * wrappers also serve, so one style routine can drive either format. Each setter passes its value
 * unchanged to the wrapped style.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCellStyle;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFont;

/**
 * A cell style of an xls workbook.
 */
public class HssfCellStyleWrapper implements POICellStyleAction {
    private HSSFCellStyle style;

    public HssfCellStyleWrapper(HSSFCellStyle style) {
        this.style = style;
    }

    public void setDataFormat(short format) {
        style.setDataFormat(format);
    }

    /**
     * The font must be an xls font wrapper: its font is cast to HSSFFont, so any other font fails
     * with ClassCastException.
     */
    public void setFont(POIFontAction font) {
        style.setFont((HSSFFont) font.getFont());
    }

    /**
     * Border values are POI's short border codes and are passed as given.
     */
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

    /**
     * Rotation is in degrees, as POI's xls style takes it, from -90 to 90.
     */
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
