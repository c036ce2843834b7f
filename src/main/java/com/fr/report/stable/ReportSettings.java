/*
 * Holds one sheet's page settings and converts them to and from the attributes of a ReportSettings
 * tag. Heights are stored as UNIT and written as FU counts. The frozen cell is written only when
 * it is set, and is read back only when both of its indexes are non-negative. The paper is created
 * lazily from a registry on the first get and is not part of the XML. Clone gives the copy its own
 * paper and background.
 */
package com.fr.report.stable;

import com.fr.general.Background;
import com.fr.general.ComparatorUtils;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.stable.ColumnRow;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * The page settings of a sheet. Page order 0: down then across, 1: across then down.
 */
public class ReportSettings implements ReportSettingsProvider, XMLReadable, Serializable {

    /**
     * This is one shared instance; calling its setters changes that shared object.
     */
    public static final ReportSettings DEFAULTSETTINGS = new ReportSettings();

    private PaperSettingProvider paperSetting;
    private UNIT headerHeight = UNIT.ZERO;
    private UNIT footerHeight = UNIT.ZERO;
    private boolean printBackground;
    private Background background;
    private int shrinkToFitMode;
    private boolean horizontalCenterOnPage;
    private boolean verticalCenterOnPage;
    private int pageOrder;
    /**
     * Null when not set, matching the -1 defaults that readXML maps to null.
     */
    private ColumnRow writeFrozenColumnRow;

    /**
     * The paper; the registered default paper ("PaperSetting") until one is set.
     */
    public PaperSettingProvider getPaperSetting() {
        // The paper is created on the first call and cached in the field, so later calls return
        // the same object until a clone copies it.
        if (paperSetting == null) {
            paperSetting = (PaperSettingProvider) StableFactory.getMarkedInstanceObjectFromClass("PaperSetting", PaperSettingProvider.class);
        }
        return paperSetting;
    }

    public UNIT getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(UNIT headerHeight) {
        this.headerHeight = headerHeight;
    }

    public UNIT getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(UNIT footerHeight) {
        this.footerHeight = footerHeight;
    }

    public boolean isPrintBackground() {
        return printBackground;
    }

    public Background getBackground() {
        return background;
    }

    public int getShrinkToFitMode() {
        return shrinkToFitMode;
    }

    public boolean isHorizontalCenterOnPage() {
        return horizontalCenterOnPage;
    }

    public boolean isVerticalCenterOnPage() {
        return verticalCenterOnPage;
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public ColumnRow getWriteFrozenColumnRow() {
        return writeFrozenColumnRow;
    }

    public void setWriteFrozenColumnRow(ColumnRow writeFrozenColumnRow) {
        this.writeFrozenColumnRow = writeFrozenColumnRow;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // A height is stored as the text of a long FU count, and a missing attribute gives
            // "0", that is, zero height. A non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            headerHeight = FU.getInstance(Long.parseLong(reader.getAttrAsString("headerHeight", "0")));
            footerHeight = FU.getInstance(Long.parseLong(reader.getAttrAsString("footerHeight", "0")));
            printBackground = reader.getAttrAsBoolean("isPrintBackground", false);
            horizontalCenterOnPage = reader.getAttrAsBoolean("isHorizontalCenterOnPage", false);
            verticalCenterOnPage = reader.getAttrAsBoolean("isVerticalCenterOnPage", false);
            pageOrder = reader.getAttrAsInt("pageOrder", 0);
            shrinkToFitMode = reader.getAttrAsInt("shrinkToFitMode", 0);
            int column = reader.getAttrAsInt("frozenColumn", -1);
            int row = reader.getAttrAsInt("frozenRow", -1);
            // Both indexes must be present and non-negative. For example, frozenColumn=2 with no
            // frozenRow gives null. This matches writeXML, which writes the two only together.
            writeFrozenColumnRow = column < 0 || row < 0 ? null : ColumnRow.valueOf(column, row);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Heights are written through toFU so that the FU.getInstance call in readXML can parse
        // them back.
        writer.startTAG("ReportSettings").attr("headerHeight", String.valueOf(headerHeight.toFU()))
                .attr("footerHeight", String.valueOf(footerHeight.toFU())).attr("isPrintBackground", printBackground)
                .attr("isHorizontalCenterOnPage", horizontalCenterOnPage).attr("isVerticalCenterOnPage", verticalCenterOnPage)
                .attr("pageOrder", pageOrder).attr("shrinkToFitMode", shrinkToFitMode);
        // Leaving the pair out when it is unset is what makes readXML fall back to -1 and
        // therefore to null.
        if (writeFrozenColumnRow != null) {
            writer.attr("frozenColumn", writeFrozenColumnRow.getColumn()).attr("frozenRow", writeFrozenColumnRow.getRow());
        }
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        // The heights and the frozen cell are shared with the clone; only the paper and the
        // background are copied.
        ReportSettings cloned = (ReportSettings) super.clone();
        if (paperSetting != null) {
            cloned.paperSetting = (PaperSettingProvider) paperSetting.clone();
        }
        if (background != null) {
            cloned.background = (Background) background.clone();
        }
        return cloned;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ReportSettings)) {
            return false;
        }
        ReportSettings o = (ReportSettings) obj;
        // paperSetting is compared as a raw field. An instance whose lazy paper has been created
        // therefore differs from one whose field is still null, even when that paper would be the
        // default.
        return ComparatorUtils.equals(paperSetting, o.paperSetting) && ComparatorUtils.equals(headerHeight, o.headerHeight)
                && ComparatorUtils.equals(footerHeight, o.footerHeight) && printBackground == o.printBackground
                && horizontalCenterOnPage == o.horizontalCenterOnPage && verticalCenterOnPage == o.verticalCenterOnPage
                && pageOrder == o.pageOrder && shrinkToFitMode == o.shrinkToFitMode
                && ComparatorUtils.equals(background, o.background) && ComparatorUtils.equals(writeFrozenColumnRow, o.writeFrozenColumnRow);
    }

    public int hashCode() {
        // Only the page order feeds the hash, which keeps it consistent with equals.
        return pageOrder;
    }
}
