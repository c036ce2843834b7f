package com.fr.report.cell.cellattr;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A cell cut by a page edge: paintInfo places the whole cell relative to the part on the page (its
 * offset and whole size, in pixels), clipInfo is the part on the page within the whole cell, and
 * oriValue the cell's own value.
 */
public class BrokenCellInfo implements Serializable {

    private Rectangle clipInfo;
    private Rectangle paintInfo;
    private Object oriValue;

    /**
     * The rectangles are stored as given, so later changes the caller makes to them show here too.
     */
    public BrokenCellInfo(Rectangle clipInfo, Rectangle paintInfo, Object oriValue) {
        this.clipInfo = clipInfo;
        this.paintInfo = paintInfo;
        this.oriValue = oriValue;
    }

    public Rectangle getClipInfo() {
        return clipInfo;
    }

    public Rectangle getPaintInfo() {
        return paintInfo;
    }

    public Object getOriValue() {
        return oriValue;
    }
}
