package com.fr.web.core.utils;

import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;

import com.fr.report.cell.FloatElement;

import java.awt.Image;
import java.util.Iterator;

/**
 * Report pieces painted as pictures (headers and footers, floating elements) put into the page.
 */
public class ReportHTMLWriterUtils {

    private ReportHTMLWriterUtils() {
    }

    /** Shows the image as the tag's background, from its top left corner; no image writes nothing. */
    public static void writeTagBackground(Tag tag, Image image, Repository repo) {
        // No url leaves the tag unchanged.
        String url = BaseHTMLWriterUtils.imageURL(image);
        if (url != null) {
            tag.css("background-image", "url('" + url + "')")
                    .css("background-repeat", "no-repeat")
                    .css("background-position", "0 0");
        }
    }

    /**
     * Puts each floating element into the tag at its place, shifted by left and top; returns the
     * width and height that the grid (width, height) and the elements cover together.
     */
    public static int[] writeFloatElement(Iterator floatIterator, int width, int height, Tag tag, int left, int top, Repository repo) {
        // Starts at the grid's own size, so the result is never smaller than the grid.
        int[] max = {width, height};
        while (floatIterator.hasNext()) {
            FloatElement fe = (FloatElement) floatIterator.next();
            // Distances are converted at the repository's resolution, then shifted by the offsets.
            int x = fe.getLeftDistance().toPixI(repo.getResolution()) + left;
            int y = fe.getTopDistance().toPixI(repo.getResolution()) + top;
            tag.sub(fe.toTag(repo).css("position", "absolute").css("left", x + "px").css("top", y + "px"));
            // For example, a grid 400 wide and a float at x 350 that is 100 wide give a width of
            // 450.
            max[0] = Math.max(max[0], x + fe.getWidth().toPixI(repo.getResolution()));
            max[1] = Math.max(max[1], y + fe.getHeight().toPixI(repo.getResolution()));
        }
        return max;
    }
}
