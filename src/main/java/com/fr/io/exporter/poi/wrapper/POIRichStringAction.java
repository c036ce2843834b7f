package com.fr.io.exporter.poi.wrapper;

/**
 * A text of runs in several fonts, of either Excel format.
 */
public interface POIRichStringAction<T> {

    /** Sets the font of the characters from start (inclusive) to end (exclusive). */
    void applyFont(int start, int end, POIFontAction font);

    /** The text without its fonts. */
    String getPureContent();

    /** The wrapped POI text. */
    T getRichString();
}
