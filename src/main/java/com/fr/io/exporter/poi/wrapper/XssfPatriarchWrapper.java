/*
 * Places workbook pictures on the drawing of one xlsx sheet.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;

/**
 * The drawings of an xlsx sheet.
 */
public class XssfPatriarchWrapper implements POIPatriarchAction {
    private XSSFDrawing patriarch;

    public XssfPatriarchWrapper(XSSFDrawing patriarch) {
        this.patriarch = patriarch;
    }

    /**
     * The anchor must wrap a POI ClientAnchor, as XssfClientAnchorWrapper does, and the index is
     * one returned by the workbook's addPicture.
     */
    public void createPicture(POIClientAnchorAction anchor, int pictureIndex) {
        patriarch.createPicture((ClientAnchor) anchor.getAnchor(), pictureIndex);
    }
}
