package com.fr.page;

import com.fr.stable.ColumnRow;

/**
 * What repeats on each page (header and footer rows and columns) and the frozen cell.
 */
public interface ReportPageAttrProvider extends Cloneable {

    int getRepeatHeaderRowFrom();

    void setRepeatHeaderRowFrom(int from);

    int getRepeatHeaderRowTo();

    void setRepeatHeaderRowTo(int to);

    int getRepeatFooterRowFrom();

    void setRepeatFooterRowFrom(int from);

    int getRepeatFooterRowTo();

    void setRepeatFooterRowTo(int to);

    int getRepeatHeaderColumnFrom();

    void setRepeatHeaderColumnFrom(int from);

    int getRepeatHeaderColumnTo();

    void setRepeatHeaderColumnTo(int to);

    int getRepeatFooterColumnFrom();

    void setRepeatFooterColumnFrom(int from);

    int getRepeatFooterColumnTo();

    void setRepeatFooterColumnTo(int to);

    ColumnRow getFreezeColumnRow();

    void setFreezeColumnRow(ColumnRow freezeColumnRow);

    Object clone() throws CloneNotSupportedException;
}
