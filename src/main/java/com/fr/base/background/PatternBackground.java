/*
 * Fills a shape with a repeating 4x4 two-colour tile. The background colour covers the tile, the
 * foreground colour marks two of its pixels, and a TexturePaint repeats the tile over the shape.
 * Equality and hash go by the two colours, either of which may be null.
 */
package com.fr.base.background;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import com.fr.general.Background;
import com.fr.general.ComparatorUtils;

/** A background of two colours in a pattern: foreground dots on the background colour. */
public class PatternBackground extends Background {
	private final Color foreground;
	private final Color background;

	public PatternBackground(Color foreground, Color background) {
		this.foreground = foreground;
		this.background = background;
	}

	public Color getForeground() {
		return foreground;
	}

	public Color getBackground() {
		return background;
	}

	public void paint(Graphics g, Shape shape) {
		// The tile is ARGB, so with a null background it stays transparent and only the foreground
		// pixels show.
		BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D tg = tile.createGraphics();
		if (background != null) {
			tg.setColor(background);
			tg.fillRect(0, 0, 4, 4);
		}
		if (foreground != null) {
			tg.setColor(foreground);
			// Pixels (0,0) and (2,2): two of the tile's 16 pixels, repeated every 4 pixels in each
			// direction.
			tg.fillRect(0, 0, 1, 1);
			tg.fillRect(2, 2, 1, 1);
		}
		tg.dispose();
		// A Graphics that is not a Graphics2D throws ClassCastException here.
		Graphics2D g2d = (Graphics2D) g;
		Paint oldPaint = g2d.getPaint();
		g2d.setPaint(new TexturePaint(tile, new Rectangle(0, 0, 4, 4)));
		g2d.fill(shape);
		// Puts back the caller's paint so later drawing on g is not textured.
		g2d.setPaint(oldPaint);
	}

	public boolean equals(Object obj) {
		return obj instanceof PatternBackground && ComparatorUtils.equals(foreground, ((PatternBackground) obj).foreground)
				&& ComparatorUtils.equals(background, ((PatternBackground) obj).background);
	}

	public int hashCode() {
		return (foreground == null ? 0 : foreground.hashCode()) * 31 + (background == null ? 0 : background.hashCode());
	}
}
