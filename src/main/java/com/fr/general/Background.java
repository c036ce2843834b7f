package com.fr.general;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import com.fr.base.Base64;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.web.Repository;

/** The background of a cell, a float element or a page. */
public abstract class Background implements Cloneable, java.io.Serializable {
	/** Paints the background into the shape. */
	public abstract void paint(Graphics g, Shape shape);

	/** The background as JSON: painted at the size into a PNG, {"image": Base64 text}; {} at no size. */
	public JSONObject toJSONObject(Repository repo, Dimension size) throws JSONException {
		JSONObject jo = new JSONObject();
		// A zero or negative width or height would make BufferedImage throw, so no image is made
		// and the object stays empty.
		if (size.width > 0 && size.height > 0) {
			BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			paint(g, new Rectangle2D.Double(0, 0, size.width, size.height));
			// Frees the graphics context once painting is done; the image keeps the pixels.
			g.dispose();
			jo.put("image", Base64.encode(image, "png"));
		}
		return jo;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
