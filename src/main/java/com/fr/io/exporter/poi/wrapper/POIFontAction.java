package com.fr.io.exporter.poi.wrapper;

/**
 * A font of either Excel format, as the exporters use it; the wrapped font may be set later.
 */
public interface POIFontAction {

    /** The wrapped POI font. */
    Object getFont();

    /**
     * Takes a POI font, as createFont of the workbook gives; every setter then acts on it.
     */
    void setFont(Object font);

    /** In twentieths of a point. */
    void setFontHeight(short height);

    /**
     * Whole points only: 10.5 points needs setFontHeight(210).
     */
    void setFontHeightInPoints(short height);

    void setFontName(String name);

    void setBoldweight(short weight);

    void setItalic(boolean italic);

    void setStrikeout(boolean strikeout);

    /** 0: none, 1: superscript, 2: subscript. */
    void setTypeOffset(short offset);

    void setUnderline(byte underline);

    void setCharSet(byte charSet);
}
