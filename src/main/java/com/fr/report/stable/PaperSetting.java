/*
 * Holds the paper size, margins and orientation of a sheet's pages as plain get and set state.
 * Clone gives the copy its own Margin object, and equals compares the four sides of the margins
 * one by one.
 */
package com.fr.report.stable;

import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.general.ComparatorUtils;
import com.fr.page.PaperSettingProvider;
import com.fr.stable.unit.INCH;

import java.io.Serializable;

/**
 * The paper of a sheet's pages: A4 portrait with margins of 0.75 inch at the top and bottom and
 * 0.7 inch at the sides until set otherwise. Orientation 0 portrait, 1 landscape.
 */
public class PaperSetting implements PaperSettingProvider, Serializable {

    private PaperSize paperSize = PaperSize.PAPERSIZE_A4;
    /**
     * The arguments run top, left, bottom, right, the same order clone passes them in, so the 0.75
     * inch values are the top and bottom margins.
     */
    private Margin margin = new Margin(new INCH(0.75f), new INCH(0.7f), new INCH(0.75f), new INCH(0.7f));
    private int orientation;

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Object clone() throws CloneNotSupportedException {
        // The paper size is shared with the clone and only the margin is rebuilt; a null margin
        // stays null in the copy.
        PaperSetting cloned = (PaperSetting) super.clone();
        if (margin != null) {
            cloned.margin = new Margin(margin.getTop(), margin.getLeft(), margin.getBottom(), margin.getRight());
        }
        return cloned;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PaperSetting)) {
            return false;
        }
        PaperSetting o = (PaperSetting) obj;
        // Two null margins are equal through the identity check. One null margin against a set one
        // is never equal. Otherwise each side is compared separately.
        return orientation == o.orientation && ComparatorUtils.equals(paperSize, o.paperSize)
                && (margin == o.margin || margin != null && o.margin != null
                && ComparatorUtils.equals(margin.getTop(), o.margin.getTop()) && ComparatorUtils.equals(margin.getLeft(), o.margin.getLeft())
                && ComparatorUtils.equals(margin.getBottom(), o.margin.getBottom()) && ComparatorUtils.equals(margin.getRight(), o.margin.getRight()));
    }

    public int hashCode() {
        // Only orientation feeds the hash, which keeps it consistent with equals.
        return orientation;
    }
}
