package com.fr.page;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A page header or footer: its elements in the left, center and right parts.
 */
public interface ReportHFProvider {

    /**
     * The left part's elements; getCenterList and getRightList hold the center and right parts.
     */
    List getLeftList();

    List getCenterList();

    List getRightList();

    /** Paints the parts into the area, for the page numbered pageNumber of totalPages. */
    void paint(Graphics2D g2d, Rectangle2D area, int contentWidth, int pageNumber, int totalPages, int firstPage, boolean isPrint, int resolution);
}
