package com.fr.page;

import com.fr.general.Background;
import com.fr.stable.ColumnRow;
import com.fr.stable.unit.UNIT;

/**
 * The page settings of a report: paper, header and footer heights, centring, page order, and the
 * frozen cell of data entry.
 */
public interface ReportSettingsProvider extends Cloneable {

    PaperSettingProvider getPaperSetting();

    /**
     * Taken from the paper's height, along with the footer height and margins, to give the height
     * rows are cut to.
     */
    UNIT getHeaderHeight();

    void setHeaderHeight(UNIT headerHeight);

    UNIT getFooterHeight();

    void setFooterHeight(UNIT footerHeight);

    boolean isPrintBackground();

    Background getBackground();

    /**
     * How cells shrink their content to fit: 0 not at all, else by font size or by size.
     */
    int getShrinkToFitMode();

    boolean isHorizontalCenterOnPage();

    boolean isVerticalCenterOnPage();

    /**
     * ECPageSet reads 1 as across, then down, and any other value as down, then across.
     */
    int getPageOrder();

    void setPageOrder(int pageOrder);

    ColumnRow getWriteFrozenColumnRow();

    void setWriteFrozenColumnRow(ColumnRow writeFrozenColumnRow);

    Object clone() throws CloneNotSupportedException;
}
