package com.fr.report.cell.cellattr.core;

import com.fr.base.Painter;
import com.fr.base.Style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Cell values drawn as images.
 */
public class CellUtils {

    private CellUtils() {
    }

    /**
     * The value drawn into an image of the given size, scaled from 96 dpi to the resolution: a
     * painter paints itself, an image is scaled to fit, anything else is written as text.
     */
    public static BufferedImage value2Image(Object value, int resolution, Style style, int width, int height) {
        int w = Math.max(1, width * resolution / 96);
        int h = Math.max(1, height * resolution / 96);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale((double) resolution / 96, (double) resolution / 96);
        if (value instanceof Painter) {
            ((Painter) value).paint(g, width, height, resolution, style);
        } else if (value instanceof Image) {
            g.drawImage((Image) value, 0, 0, width, height, null);
        } else if (value != null) {
            g.setColor(Color.BLACK);
            g.drawString(value.toString(), 2, g.getFontMetrics().getAscent());
        }
        g.dispose();
        return image;
    }
}
