package com.fr.page;

import com.fr.base.DynamicNumberList;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.web.output.AbstractOutlet;

import java.awt.Graphics2D;
import java.util.Iterator;

/**
 * The piece of an element case shown on a page: a range of rows and columns, placed at an offset
 * on the page.
 */
public interface ClippedPageProvider {

    /**
     * The rows in this piece's range; getColumnCount counts its columns.
     */
    int getRowCount();

    int getColumnCount();

    Iterator cellIterator();

    Iterator getRow(int row);

    /**
     * The floating elements painted with this piece, besides the cells of cellIterator.
     */
    Iterator floatIterator();

    /**
     * Its place among the pieces of the report: column and row of the page grid.
     */
    int[] getXY();

    /**
     * The widths of its columns in pixels.
     */
    DynamicNumberList getColumnWidthDynamicPixList();

    /**
     * The heights of its rows in pixels.
     */
    DynamicNumberList getRowHeightDynamicPixList();

    /**
     * Where the piece sits on the page, across; getOffsetY gives its distance down.
     */
    UNIT getOffsetX();

    UNIT getOffsetY();

    int getContentWidth();

    int getContentHeight();

    UNIT getActualWidth();

    UNIT getActualHeight();

    /**
     * Writes this piece through the outlet (HTML, JSON) into o; answers the outlet's output.
     */
    Object output(AbstractOutlet outlet, Object o, Repository repo, String idList, NodeVisitor visitor) throws Exception;

    /**
     * Paints this piece, cells and floating elements, through the painter at the resolution.
     */
    void paintPage(PagePainterProvider painter, Graphics2D g2d, int resolution);
}
