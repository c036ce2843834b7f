package com.fr.web.core.reportcase;

import com.fr.stable.html.Tag;

/**
 * A web report case that adds up its own size.
 */
public abstract class AbstractWebReportCase implements WebReportCase {

    private boolean showWidgets;
    private boolean firstSelected;

    public boolean isShowWidgets() {
        return showWidgets;
    }

    /**
     * Only the first tag passed in gets fsel="true". The flag never resets on this object.
     */
    public void setFirstSelectedFlag(Tag tag) {
        if (!firstSelected) {
            tag.attr("fsel", "true");
            firstSelected = true;
        }
    }

    /** The width of all columns, in pixels. */
    public int getColWidth() {
        // The sum of each column's width. For example, 3 columns of 80 px give 240, and no columns
        // give 0.
        int width = 0;
        for (int i = 0, count = getColumnCount(); i < count; i++) {
            width += getColumnPixWidth(i);
        }
        return width;
    }

    /** The height of all rows, in pixels. */
    public int getRowHeight() {
        // The sum of each row's height. No rows give 0.
        int height = 0;
        for (int i = 0, count = getRowCount(); i < count; i++) {
            height += getRowPixHeight(i);
        }
        return height;
    }
}
