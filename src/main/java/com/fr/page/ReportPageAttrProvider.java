package com.fr.page;

import com.fr.stable.ColumnRow;

/**
 * What repeats on each page (header and footer rows and columns) and the frozen cell.
 */
public interface ReportPageAttrProvider extends Cloneable {

    /** The first of the rows repeated at the top of each page; -1 when none are. */
    int getRepeatHeaderRowFrom();

    void setRepeatHeaderRowFrom(int from);

    /** The last of the rows repeated at the top of each page; -1 when none are. */
    int getRepeatHeaderRowTo();

    void setRepeatHeaderRowTo(int to);

    /**
     * ECPageSet reads footer rows like header rows: from and to both included, and a to below 0
     * runs through the last row.
     */
    void setRepeatFooterRowFrom(int from);

    void setRepeatFooterRowTo(int to);

    void setRepeatHeaderColumnFrom(int from);

    void setRepeatHeaderColumnTo(int to);

    void setRepeatFooterColumnFrom(int from);

    ColumnRow getFreezeColumnRow();

    void setFreezeColumnRow(ColumnRow freezeColumnRow);

    /**
     * Public so the interface alone allows copying.
     */
    Object clone() throws CloneNotSupportedException;
}
