package com.fr.io.exporter.poi.wrapper;

/**
 * The print setup of a sheet of either Excel format.
 */
public interface POIPrintSetupAction {

    /** Excel's paper code (1 Letter, 9 A4...). */
    void setPaperSize(short size);

    /**
     * false gives portrait.
     */
    void setLandscape(boolean landscape);

    void setLeftToRight(boolean leftToRight);

    /**
     * From the page edge to the header.
     */
    void setHeaderMargin(double inches);

    void setFooterMargin(double inches);
}
