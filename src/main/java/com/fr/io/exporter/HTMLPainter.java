package com.fr.io.exporter;

import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.general.FRFont;

import javax.swing.JEditorPane;
import java.awt.Graphics;

/**
 * A cell value shown as HTML: paints the HTML text, laid out by Swing's HTML view, into the cell,
 * in the style's font.
 */
public class HTMLPainter implements Painter {

    private String html;

    public HTMLPainter(String html) {
        this.html = html;
    }

    public void paint(Graphics g, int width, int height, int resolution, Style style) {
        // A new pane for each paint, so nothing is kept between cells.
        JEditorPane pane = new JEditorPane("text/html", html);
        // Without this, the pane ignores the font and color set below for text the HTML leaves
        // unstyled.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        FRFont font = style == null ? null : style.getFRFont();
        if (font != null) {
            // The font is scaled to the painting resolution.
            pane.setFont(font.applyResolutionNP(resolution));
            if (font.getForeground() != null) {
                pane.setForeground(font.getForeground());
            }
        }
        // Transparent, so the cell's background shows through.
        pane.setOpaque(false);
        // The HTML is laid out to the cell's width and height.
        pane.setSize(width, height);
        pane.paint(g);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
