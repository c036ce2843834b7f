/*
 * Adapts the drawings of an xls sheet to POIPatriarchAction: createPicture places the workbook
 * picture with the given index at the anchor, which must wrap an HSSFClientAnchor or the cast
 * fails.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPatriarch;

/**
 * The drawings of an xls sheet.
 */
public class HssfPatriarchWrapper implements POIPatriarchAction {
    private HSSFPatriarch patriarch;

    public HssfPatriarchWrapper(HSSFPatriarch patriarch) {
        this.patriarch = patriarch;
    }

    public void createPicture(POIClientAnchorAction anchor, int pictureIndex) {
        patriarch.createPicture((HSSFClientAnchor) anchor.getAnchor(), pictureIndex);
    }
}
