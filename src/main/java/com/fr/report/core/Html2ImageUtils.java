/*
 * Builds one JEditorPane per call, holding the HTML inside an aligned div, with the cell style's
 * font at 96 dpi and its color. It then either paints the pane into a transparent image or reads
 * its preferred size back as a unit. Heights come from sizing the pane to the target width with a
 * very tall height, so the text wraps there before the preferred size is read.
 */
package com.fr.report.core;

import com.fr.base.Style;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;

import javax.swing.JEditorPane;
import javax.swing.SwingConstants;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Cells shown as HTML: the HTML laid out by Swing's HTML view in the cell's font, measured and
 * painted at 96 dpi.
 */
public class Html2ImageUtils {

	private static final int DPI = 96;

	private Html2ImageUtils() {
	}

	public static BufferedImage createHTMLContentBufferedImage(String html, Rectangle rec, int h_Alignment, int v_Alignment, Style style) {
		// The image is at least 1 by 1 pixel, so an empty rectangle still gives one.
		BufferedImage image = new BufferedImage(Math.max(rec.width, 1), Math.max(rec.height, 1), BufferedImage.TYPE_INT_ARGB);
		JEditorPane pane = createPane(html, h_Alignment, style);
		pane.setSize(rec.width, Integer.MAX_VALUE / 2);
		// Text taller than the rectangle is cut at its height. Example: rectangle height 100 and
		// text 40 tall give y 30 centered, 60 at the bottom and 0 otherwise.
		int height = Math.min(pane.getPreferredSize().height, rec.height);
		pane.setSize(rec.width, height);
		int y = 0;
		if (v_Alignment == SwingConstants.CENTER) {
			y = (rec.height - height) / 2;
		} else if (v_Alignment == SwingConstants.BOTTOM) {
			y = rec.height - height;
		}
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.translate(0, y);
		pane.paint(g2d);
		g2d.dispose();
		return image;
	}

	/** The width the HTML takes laid out on one line; the default width when it is empty. */
	public static UNIT getHtmlWidth(String html, UNIT defaultWidth, Style style) {
		if (html == null || html.length() == 0) {
			return defaultWidth;
		}
		return FU.valueOfPix(createPane(html, SwingConstants.LEFT, style).getPreferredSize().width, DPI);
	}

	/** The height the HTML takes laid out in the width. */
	public static UNIT getHtmlHeight(String html, UNIT width, Style style) {
		JEditorPane pane = createPane(html, SwingConstants.LEFT, style);
		pane.setSize(Math.max(width.toPixI(DPI), 1), Integer.MAX_VALUE / 2);
		Dimension size = pane.getPreferredSize();
		return FU.valueOfPix(size.height, DPI);
	}

	private static JEditorPane createPane(String html, int h_Alignment, Style style) {
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}
		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		// Lets the pane's font and foreground apply to the HTML text.
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		Font font = style.getFRFont().applyResolutionNP(DPI);
		pane.setFont(font);
		Color foreground = style.getFRFont().getForeground();
		pane.setForeground(foreground == null ? Color.BLACK : foreground);
		// Not opaque, so only the text is painted over the transparent image.
		pane.setOpaque(false);
		// Any alignment but center or right gives left.
		String align = h_Alignment == SwingConstants.CENTER ? "center" : h_Alignment == SwingConstants.RIGHT ? "right" : "left";
		pane.setText("<html><body><div align=\"" + align + "\">" + (html == null ? "" : html) + "</div></body></html>");
		return pane;
	}
}
