package com.fr.web.core;

/**
 * The HTML writer of pages written out whole, as into a file, rather than served piece by piece.
 */
public class HTMLStreamWriter extends HTMLWriter {

    /**
     * HTMLWriter.getInstance still returns the base writer; this class's own getInstance returns
     * this one.
     */
    private static final HTMLStreamWriter INSTANCE = new HTMLStreamWriter();

    public static HTMLWriter getInstance() {
        return INSTANCE;
    }
}
