/*
 * Scans the HTML tag by tag with a regular expression. The text between tags becomes runs in the
 * font on top of a stack that starts with the style's font. An opening tag pushes a font derived
 * from the top one, a closing tag pops, and br adds a newline run. HTML entities in the text are
 * decoded.
 */
package com.fr.report.cell.cellattr.core;

import com.fr.base.Style;
import com.fr.general.FRFont;
import org.apache.commons.lang3.StringEscapeUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the HTML of a cell into rich text: runs of text in the style's font, made bold (b,
 * strong), italic (i, em), underlined (u), struck through (s, strike, del) or coloured and named
 * (font color, face) by their tags; br breaks the line.
 */
public class RichTextConverter {

    private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*)>");
    /**
     * Only a # followed by six hex digits matches; a named colour or a three-digit form leaves the
     * colour unchanged.
     */
    private static final Pattern COLOR = Pattern.compile("color\\s*=\\s*[\"']?#([0-9a-fA-F]{6})");
    private static final Pattern FACE = Pattern.compile("face\\s*=\\s*[\"']([^\"']+)[\"']");

    public static RichText html2RichText(String html, Style baseStyle) {
        RichText text = new RichText();
        LinkedList<FRFont> fonts = new LinkedList<FRFont>();
        fonts.push(baseStyle.getFRFont());
        Matcher m = TAG.matcher(html);
        int pos = 0;
        while (m.find()) {
            addText(text, html.substring(pos, m.start()), fonts.peek());
            pos = m.end();
            String name = m.group(2).toLowerCase();
            if ("br".equals(name)) {
                addText(text, "\n", fonts.peek());
            } else if (m.group(1).length() > 0) {
                // The base font is never popped, so a stray closing tag leaves text in the style's
                // font. Any closing tag pops the most recent font, whatever its name.
                if (fonts.size() > 1) {
                    fonts.pop();
                }
            } else if (!m.group(3).trim().endsWith("/") && !"img".equals(name) && !"hr".equals(name)) {
                fonts.push(derive(fonts.peek(), name, m.group(3)));
            }
        }
        addText(text, html.substring(pos), fonts.peek());
        return text;
    }

    private static void addText(RichText text, String html, FRFont font) {
        if (html.length() > 0) {
            text.addRichChar(new RichChar(StringEscapeUtils.unescapeHtml4(html), font));
        }
    }

    private static FRFont derive(FRFont font, String tag, String attrs) {
        int style = font.getStyle();
        String name = font.getName();
        if ("b".equals(tag) || "strong".equals(tag)) {
            style |= Font.BOLD;
        } else if ("i".equals(tag) || "em".equals(tag)) {
            style |= Font.ITALIC;
        } else if ("font".equals(tag)) {
            Matcher face = FACE.matcher(attrs);
            if (face.find()) {
                name = face.group(1);
            }
        }
        // The new font copies size, colour, underline and strikethrough from the current one, so
        // nested tags add up: for example, <b><i>x</i></b> gives bold italic x.
        FRFont derived = FRFont.getInstance(name, style, font.getSize2D())
                .applyForeground(font.getForeground()).applyUnderline(font.getUnderline())
                .applyStrikethrough(font.isStrikethrough());
        if ("u".equals(tag)) {
            derived = derived.applyUnderline(1);
        } else if ("s".equals(tag) || "strike".equals(tag) || "del".equals(tag)) {
            derived = derived.applyStrikethrough(true);
        } else if ("font".equals(tag)) {
            Matcher color = COLOR.matcher(attrs);
            if (color.find()) {
                // For example, color="#FF0000" parses to 0xFF0000, which gives opaque red.
                derived = derived.applyForeground(new Color(Integer.parseInt(color.group(1), 16)));
            }
        }
        return derived;
    }
}
