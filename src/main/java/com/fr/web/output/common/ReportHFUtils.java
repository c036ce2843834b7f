package com.fr.web.output.common;

import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageProvider;
import com.fr.stable.web.Repository;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Page headers and footers painted as pictures for the browser.
 */
public class ReportHFUtils {

    private ReportHFUtils() {
    }

    /**
     * The header or footer painted into a transparent image the size of its area, with the page's
     * number and page count.
     */
    public static BufferedImage createReportHFBufferedImage(ReportHFProvider hf, Rectangle2D area, ReportPageProvider page, Repository repo) {
        // The cast drops the fraction and an image needs both sides at least 1, so an area of 0.6
        // by 20 gives a 1 by 20 image.
        int width = Math.max((int) area.getWidth(), 1);
        int height = Math.max((int) area.getHeight(), 1);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        // Painted from the origin, as the image holds only this area.
        hf.paint(g2d, new Rectangle2D.Double(0, 0, width, height), width,
                page.getCurrentPageNumber(), page.getTotalPages(), page.getFirstPage(), false, repo.getResolution());
        // Frees the graphics; the image keeps what was painted.
        g2d.dispose();
        return image;
    }
}
