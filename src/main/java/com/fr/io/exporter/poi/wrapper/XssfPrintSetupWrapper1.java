/*
 * Forwards page setup values unchanged to a POI PrintSetup, which governs how the sheet prints.
 */
package com.fr.io.exporter.poi.wrapper;

import org.apache.poi.ss.usermodel.PrintSetup;

/**
 * The print setup of an xlsx sheet.
 */
public class XssfPrintSetupWrapper1 implements POIPrintSetupAction {
    private PrintSetup printSetup;

    public XssfPrintSetupWrapper1(PrintSetup printSetup) {
        this.printSetup = printSetup;
    }

    /**
     * No conversion happens here: the caller must already hold Excel's paper code, not a page size
     * in units.
     */
    public void setPaperSize(short size) {
        printSetup.setPaperSize(size);
    }

    public void setLandscape(boolean landscape) {
        printSetup.setLandscape(landscape);
    }

    public void setLeftToRight(boolean leftToRight) {
        printSetup.setLeftToRight(leftToRight);
    }

    public void setHeaderMargin(double inches) {
        printSetup.setHeaderMargin(inches);
    }

    public void setFooterMargin(double inches) {
        printSetup.setFooterMargin(inches);
    }
}
