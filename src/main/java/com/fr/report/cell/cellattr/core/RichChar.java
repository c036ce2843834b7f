/*
 * Holds one unchangeable piece of styled text. A null text is stored as the empty string, so
 * getText and getTextLength never meet null; the font is kept as given.
 */
package com.fr.report.cell.cellattr.core;

import com.fr.general.FRFont;

import java.io.Serializable;

/**
 * A run of rich text in one font.
 */
public class RichChar implements Serializable {

    private final String text;
    private final FRFont font;

    public RichChar(String text, FRFont font) {
        this.text = text == null ? "" : text;
        this.font = font;
    }

    public String getText() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    public FRFont getFont() {
        return font;
    }
}
