package com.fr.base;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Drawing helpers: border lines by line style, fills, images laid out in a cell, text measures. */
public class GraphHelper {
	/** Line styles of borders (as Excel numbers them). */
	public static final int LINE_NONE = 0;
	public static final int LINE_THIN = 1;
	public static final int LINE_MEDIUM = 2;
	public static final int LINE_DASH = 3;
	public static final int LINE_HAIR = 4;
	public static final int LINE_THICK = 5;
	public static final int LINE_DOUBLE = 6;
	public static final int LINE_DOT = 7;

	/** Image layouts: at its own size, tiled, stretched to the cell. */
	public static final int IMAGE_CENTER = 1;
	public static final int IMAGE_TILED = 0;
	public static final int IMAGE_EXTEND = 2;

	/**
	 * One pixel is enough: it only gives a Graphics to measure fonts with.
	 */
	private static final BufferedImage MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	private GraphHelper() {
	}

	/** The width in points of a border of the line style. */
	public static int getLineStyleSize(int lineStyle) {
		// Thin, dash, hair, dot and unknown styles are all 1 wide.
		switch (lineStyle) {
			case LINE_NONE:
				return 0;
			case LINE_MEDIUM:
				return 2;
			case LINE_THICK:
			case LINE_DOUBLE:
				return 3;
			default:
				return 1;
		}
	}

	public static void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
		drawLine(g, x1, y1, x2, y2, LINE_THIN);
	}

	/** Draws a line in the line style; LINE_NONE draws nothing, a double line is two thin ones. */
	public static void drawLine(Graphics g, double x1, double y1, double x2, double y2, int lineStyle) {
		if (lineStyle == LINE_NONE) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		Stroke oldStroke = g2d.getStroke();
		if (lineStyle == LINE_DOUBLE) {
			g2d.setStroke(new BasicStroke(1));
			// A line at 45 degrees or steeper counts as vertical and is doubled sideways. Two
			// 1-wide lines one unit apart span the 3 of getLineStyleSize.
			boolean horizontal = Math.abs(y2 - y1) < Math.abs(x2 - x1);
			double dx = horizontal ? 0 : 1;
			double dy = horizontal ? 1 : 0;
			g2d.draw(new Line2D.Double(x1 - dx, y1 - dy, x2 - dx, y2 - dy));
			g2d.draw(new Line2D.Double(x1 + dx, y1 + dy, x2 + dx, y2 + dy));
		} else {
			g2d.setStroke(createStroke(lineStyle));
			g2d.draw(new Line2D.Double(x1, y1, x2, y2));
		}
		// The caller's stroke is put back.
		g2d.setStroke(oldStroke);
	}

	private static Stroke createStroke(int lineStyle) {
		float width = getLineStyleSize(lineStyle);
		switch (lineStyle) {
			case LINE_DASH:
				// Dashes of 4 with gaps of 2. Dots and hair lines alternate 1 and 1, all at width
				// 1.
				return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 2f}, 0f);
			case LINE_DOT:
			case LINE_HAIR:
				return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{1f, 1f}, 0f);
			default:
				return new BasicStroke(width);
		}
	}

	public static void fill(Graphics g, Shape shape) {
		((Graphics2D) g).fill(shape);
	}

	public static FontMetrics getFontMetrics(Font font) {
		return MEASURE.getGraphics().getFontMetrics(font);
	}

	/** The size of the text's bounds when drawn turned by rotation degrees. */
	public static Dimension2D stringDimensionWithRotation(String text, Font font, int rotation, FontRenderContext frc) {
		Rectangle2D bounds = font.getStringBounds(text, frc);
		// Turned about the origin. The result is the box around the turned bounds, e.g. 100 x 20
		// at 90 degrees gives 20 x 100.
		Shape turned = AffineTransform.getRotateInstance(Math.toRadians(rotation)).createTransformedShape(bounds);
		Rectangle2D r = turned.getBounds2D();
		java.awt.Dimension d = new java.awt.Dimension();
		d.setSize(r.getWidth(), r.getHeight());
		return d;
	}

	/**
	 * Paints the image into a box of width x height: tiled, stretched (IMAGE_EXTEND) or at
	 * imageWidth x imageHeight (its own size when negative) placed by the alignments.
	 */
	public static void paintImage(Graphics g, int width, int height, Image image, int layout, int hAlign, int vAlign,
								  int imageWidth, int imageHeight) {
		if (image == null) {
			return;
		}
		// ImageIcon waits for the image to load, so the sizes below are not -1 while loading.
		image = new ImageIcon(image).getImage();
		int iw = imageWidth < 0 ? image.getWidth(null) : imageWidth;
		int ih = imageHeight < 0 ? image.getHeight(null) : imageHeight;
		// Nothing is drawn for an image of no size. The tiling steps below are then never zero.
		if (iw <= 0 || ih <= 0) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		Shape oldClip = g2d.getClip();
		// Drawing stays inside the box and inside any clip already set. The clip is restored at
		// the end.
		g2d.clip(new Rectangle(0, 0, width, height));
		if (layout == IMAGE_EXTEND) {
			g2d.drawImage(image, 0, 0, width, height, null);
		} else if (layout == IMAGE_TILED) {
			for (int x = 0; x < width; x += iw) {
				for (int y = 0; y < height; y += ih) {
					g2d.drawImage(image, x, y, iw, ih, null);
				}
			}
		} else {
			// hAlign 2 is left, 4 right, anything else centre; vAlign 1 is top, 3 bottom, else
			// middle. Example: box 100, image 40 centred gives x = 30. A larger image gets a
			// negative offset and is cut at the box.
			int x = hAlign == 2 ? 0 : hAlign == 4 ? width - iw : (width - iw) / 2;
			int y = vAlign == 1 ? 0 : vAlign == 3 ? height - ih : (height - ih) / 2;
			g2d.drawImage(image, x, y, iw, ih, null);
		}
		g2d.setClip(oldClip);
	}

	/** A picture of width x height holding the style's background, the image laid out by the style, and its border. */
	public static BufferedImage createBufferedImageFromImageWithLayout(Image image, int width, int height, Style style) {
		// At least 1 x 1, since BufferedImage rejects a zero size.
		BufferedImage result = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = result.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Background first, then the image, then the border on top.
		Style.paintBackground(g2d, style, width, height);
		paintImage(g2d, width, height, image, style.getImageLayout(), BaseUtils.getAlignment4Horizontal(style, image),
				style.getVerticalAlignment(), -1, -1);
		Style.paintBorder(g2d, style, width, height);
		g2d.dispose();
		return result;
	}

	/** The image as a BufferedImage (drawn into one when it is not). */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			// Returned as it is, not copied.
			return (BufferedImage) image;
		}
		image = new ImageIcon(image).getImage();
		// The floor of 1 covers an image whose size is unknown (-1).
		BufferedImage result = new BufferedImage(Math.max(image.getWidth(null), 1), Math.max(image.getHeight(null), 1),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = result.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return result;
	}
}
