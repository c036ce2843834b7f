/*
 * A background that fills a shape with one colour and reports that colour as JSON; a null colour
 * paints nothing and shows as transparent. Two backgrounds are equal by colour alone. getInstance
 * makes a new instance on each call.
 */
package com.fr.base.background;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

import com.fr.general.Background;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;

/** A background of one colour; a null colour paints nothing. */
public class ColorBackground extends Background {
	private final Color color;

	private ColorBackground(Color color) {
		this.color = color;
	}

	public static ColorBackground getInstance(Color color) {
		return new ColorBackground(color);
	}

	public Color getColor() {
		return color;
	}

	public void paint(Graphics g, Shape shape) {
		if (color == null) {
			return;
		}
		// The cast means the graphics passed in must be a Graphics2D.
		Graphics2D g2d = (Graphics2D) g;
		// The previous paint is put back after the fill, so later drawing on the same graphics
		// keeps its own paint.
		Paint oldPaint = g2d.getPaint();
		g2d.setPaint(color);
		g2d.fill(shape);
		g2d.setPaint(oldPaint);
	}

	/** {"color": the CSS colour}, "transparent" without a colour. */
	public JSONObject toJSONObject(Repository repo, Dimension size) throws JSONException {
		return new JSONObject().put("color", color == null ? "transparent" : BaseHTMLWriterUtils.toCSSColor(color));
	}

	public boolean equals(Object obj) {
		return obj instanceof ColorBackground && ComparatorUtils.equals(color, ((ColorBackground) obj).color);
	}

	public int hashCode() {
		return color == null ? 0 : color.hashCode();
	}
}
