package com.fr.io.exporter.poi.wrapper;

/**
 * The page header or footer of a sheet of either Excel format.
 */
public interface POIHeaderFooterAction {

    /**
     * Each part is set on its own.
     */
    void setLeft(String text);

    void setCenter(String text);

    void setRight(String text);
}
