/*
 * Adapts an xls sheet's print setup to POIPrintSetupAction, passing each value unchanged to the
 * wrapped HSSFPrintSetup.
 */
package com.fr.io.exporter.poi.wrapper;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPrintSetup;

/**
 * The print setup of an xls sheet.
 */
public class HssfPrintSetupWrapper1 implements POIPrintSetupAction {
    private HSSFPrintSetup printSetup;

    public HssfPrintSetupWrapper1(HSSFPrintSetup printSetup) {
        this.printSetup = printSetup;
    }

    /**
     * The size is POI's short paper code, passed as given.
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

    /**
     * Header and footer margins are in inches, as POI's xls print setup takes them; nothing is
     * converted here.
     */
    public void setHeaderMargin(double inches) {
        printSetup.setHeaderMargin(inches);
    }

    public void setFooterMargin(double inches) {
        printSetup.setFooterMargin(inches);
    }
}
