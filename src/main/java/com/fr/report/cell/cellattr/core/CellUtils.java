package com.fr.report.cell.cellattr.core;

import com.fr.base.Style;
import com.fr.base.present.DictPresent;
import com.fr.data.Dictionary;
import com.fr.report.cell.TemplateCellElement;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Cell values drawn as images.
 */
public class CellUtils {

    private CellUtils() {
    }

    /**
     * The value drawn as the style says into a transparent image of the given size in pixels at
     * the resolution.
     */
    public static BufferedImage value2Image(Object value, int resolution, Style style, int width, int height) {
        return paint(value, resolution, style, width, height, false);
    }

    /**
     * The value drawn as the style says over the style's background.
     */
    public static BufferedImage value2ImageWithBackground(Object value, int resolution, Style style, int width, int height) {
        return paint(value, resolution, style, width, height, true);
    }

    /**
     * The dictionary the cell shows its value through, when its present is a dictionary.
     */
    public static Dictionary getDictionary(TemplateCellElement cell) {
        // Null when the present is null or not a DictPresent.
        return cell.getPresent() instanceof DictPresent ? ((DictPresent) cell.getPresent()).getDictionary() : null;
    }

    public static void setDictionary(TemplateCellElement cell, Dictionary dictionary) {
        // Replaces whatever present the cell had.
        cell.setPresent(new DictPresent(dictionary));
    }

    private static BufferedImage paint(Object value, int resolution, Style style, int width, int height, boolean withBackground) {
        // BufferedImage rejects sizes below 1, so the image is at least 1x1, while painting still
        // gets the sizes asked for; ARGB pixels start transparent.
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (withBackground) {
            // The background goes first so the content is drawn over it.
            Style.paintBackground(g, style, width, height);
        }
        Style.paintContent(g, value, style, width, height, resolution);
        // Releases the graphics; the image stays usable.
        g.dispose();
        return image;
    }
}
