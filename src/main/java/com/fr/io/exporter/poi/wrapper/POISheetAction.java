package com.fr.io.exporter.poi.wrapper;

/**
 * A sheet of either Excel format, as the exporters use it.
 */
public interface POISheetAction {

    void setVerticallyCenter(boolean center);

    /** Margin 0 left, 1 right, 2 top, 3 bottom, in inches. */
    void setMargin(short margin, double size);

    /**
     * Row and column indexes are zero-based, as POI counts them.
     */
    void setColumnBreak(short column);

    void setRowBreak(int row);
}
