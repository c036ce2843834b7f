package com.fr.io.exporter.poi.wrapper;

/**
 * A cell style of either Excel format, as the exporters use it.
 */
public interface POICellStyleAction {

    /**
     * An index into the workbook's data format table, not the format text.
     */
    void setDataFormat(short format);

    void setFont(POIFontAction font);

    void setBorderTop(short border);

    void setBorderLeft(short border);

    void setBorderBottom(short border);

    void setBorderRight(short border);

    void setWrapText(boolean wrap);

    /**
     * In degrees, as POI takes it.
     */
    void setRotation(short rotation);

    void setAlignment(short alignment);

    void setVerticalAlignment(short alignment);
}
