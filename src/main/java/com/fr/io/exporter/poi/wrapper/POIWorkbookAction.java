package com.fr.io.exporter.poi.wrapper;

/**
 * A workbook of either Excel format, as the exporters use it.
 */
public interface POIWorkbookAction {

    /** The wrapped POI workbook. */
    Object getWorkbook();

    /** The sheet of that name, or null. */
    Object getSheet(String name);

    /**
     * The index is zero-based and must name an existing sheet.
     */
    void setSheetName(int index, String name);

    /**
     * The last sheet's index is one less than this.
     */
    int getNumberOfSheets();

    /** Adds a picture of the given POI picture type (6: PNG) and returns its index. */
    int addPicture(byte[] data, int format);

    /** A new font of the workbook, as POI's own font object. */
    Object createFont();

    /** The workbook's font at the index (0: the default font). */
    POIFontAction getFontAt(short index);
}
