package com.fr.web.core;

/**
 * The writer of sheets shown as trees: the table it writes tells, as CSS, how much of its width
 * and height its collapsed nodes hide.
 */
public class TreeHTMLWriter extends HTMLWriter {

    /**
     * Public, so whoever reads the table's CSS uses the same names as the writer.
     */
    public static final String HIDDEN_WIDTH_TAG = "hidden-width";
    public static final String HIDDEN_HEIGHT_TAG = "hidden-height";
}
