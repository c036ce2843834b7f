package com.fr.io.exporter.poi.wrapper;

/**
 * The drawings of a sheet of either Excel format.
 */
public interface POIPatriarchAction {

    /** Places the workbook's picture of that index at the anchor. */
    void createPicture(POIClientAnchorAction anchor, int pictureIndex);
}
