package com.fr.web.core.utils;

import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;

import java.awt.Image;

/**
 * Report pieces painted as pictures (headers and footers, floating elements) put into the page.
 */
public class ReportHTMLWriterUtils {

    private ReportHTMLWriterUtils() {
    }

    /** Shows the image as the tag's background, from its top left corner; no image writes nothing. */
    public static void writeTagBackground(Tag tag, Image image, Repository repo) {
        String url = BaseHTMLWriterUtils.imageURL(image);
        if (url != null) {
            tag.css("background-image", "url('" + url + "')")
                    .css("background-repeat", "no-repeat")
                    .css("background-position", "0 0");
        }
    }
}
