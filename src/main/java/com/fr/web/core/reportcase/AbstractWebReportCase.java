package com.fr.web.core.reportcase;

/**
 * A web report case that adds up its own size.
 */
public abstract class AbstractWebReportCase implements WebReportCase {

    /** The width of all columns, in pixels. */
    public int getColWidth() {
        int width = 0;
        for (int i = 0, count = getColumnCount(); i < count; i++) {
            width += getColumnPixWidth(i);
        }
        return width;
    }

    /** The height of all rows, in pixels. */
    public int getRowHeight() {
        int height = 0;
        for (int i = 0, count = getRowCount(); i < count; i++) {
            height += getRowPixHeight(i);
        }
        return height;
    }
}
